# 林依莲 joins while she is not in the party: R2 is 2 while she is in it, 0 again after won.s.
if R2=0,0
say 林依莲,我懂些雷法，带上我一起走吧。,1,5
party 2,true,1
end
1
say 林依莲,走吧，我们别耽搁了。,1,5
