say 林依莲,我懂些雷法，带上我一起走吧。,1,5
party 2,true,1
