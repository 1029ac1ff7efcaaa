# After the scripted battle: the village celebrates.
flash 6
weather 1,12
active 阿福,true
move 阿福,d,2
turn 阿福,u
say 阿福,村长！山贼头目被打败啦！,1,3
center 村长,4
say 村长,好孩子，这本医书就送给你吧。,1,5
learn 0,6
gold 300
unquest 1
quest 2
remove 阿福
pan 0,-16,4
pan 0,16,4
weather 0,0
if R2=2,0
say 林依莲,我想留在村里照顾大家，以后再会！,1,6
party 2,false,0
1
