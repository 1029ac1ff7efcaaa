# 蓝裙 joins once: R1 is 2 while she is in the party.
if R1=0,0
say 蓝裙,我叫蓝裙，让我与你同行吧！,1,5
party 1,true,1
end
1
say 蓝裙,我会一直跟着你的。,1,5
