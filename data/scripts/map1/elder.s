# Talking to the elder: the first time he hands out the quest, later he offers his menu.
if elder=0,0
say 村长,孩子，你终于醒了。后山的山贼头目横行乡里，你可愿替我除去此害？,1,2
unquest 0
quest 1
give 101,3,true
money 200
set elder=1
end
1
choice /elderchoice.s,道具店,装备店,切磋,训练场,离开
