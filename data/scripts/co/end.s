# The party fell and was not revived: the game is over, back to the title.
msg 胜败乃兵家常事，请重新来过。,0,true
clear 0
