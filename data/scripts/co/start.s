# New game: the hero at level 1 (which teaches his first skill), then the village.
herolevel 0,1
pack /map1.pak
run /village.s
