# The sign by the road.
msg 往北：村长家。往南：后山，山贼出没，请小心。,0,false
