say 蓝裙,我叫蓝裙，让我与你同行吧！,1,5
party 1,true,1
