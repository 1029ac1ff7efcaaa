# The elder's menu: right holds the choice.
if right=0,0
shop 1,0
end
1
if right=1,1
shop 0,0
end
11
if right=2,2
say 村长,山贼头目就在后山，小心了！,1,4
battle 17,91,0,0,/won.s,2,300,0,0,0,0,0
end
12
if right=3,3
training
end
13
msg 多加小心。,1000,false
