# Training ground: one fight a visit, each one level harder than the last one won.
if right=0,0
arena arena
set arena=arena+1
1
