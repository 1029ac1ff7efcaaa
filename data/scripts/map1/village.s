# The village: run by the new game and again by a loaded save, so every step here can be re-run.
title 星谛村
map /village.map
goto 9,11
npc 村长,3,1,9,4,false,false,/elder.s,,
if R1=0,0
npc 蓝裙,1,1,14,8,false,false,/lanqun.s,,
1
if R2=0,1
npc 林依莲,2,1,4,8,false,false,/lin.s,,
11
hidden 阿福,4,1,12,4,false,false,/afu.s,,
enemies 1,3,3,4,5
encounters true,40,8
control
if story=0,2
say 萧天凡,这是……星谛村？我好像做了一个很长的梦。,1,1
msg 方向键移动，5键对话，左软键菜单。,2000,false
quest 0
set story=1
12
