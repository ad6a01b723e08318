#!/bin/sh
# Makes the catalogue's binaries once (needs sox, lame, eyed3, imagemagick, python3; Debian packages).
set -e
cd "$(dirname "$0")"
C=/usr/bin/convert
song() { # id seconds freq title singer
  sox -n -r 16000 -c 1 /tmp/s$1.wav synth $2 pluck $3 synth $2 sine fmod 0.3 fade 0 $2 0.5
  lame --quiet -m m -b 16 --resample 16 /tmp/s$1.wav songs/$1.mp3; rm /tmp/s$1.wav
  eyeD3 -Q --remove-all songs/$1.mp3 >/dev/null
  eyeD3 -Q --to-v2.3 --encoding utf16 -t "$4" -a "$5" -A "KuGou stand-in" -Y 2026 songs/$1.mp3 >/dev/null
  python3 - songs/$1.mp3 "$4" "$5" <<'EOF'
import sys
f = lambda s, n: s.encode('cp1251')[:n].ljust(n, b'\0')
open(sys.argv[1], 'ab').write(b'TAG' + f(sys.argv[2], 30) + f(sys.argv[3], 30) + f('KuGou stand-in', 30) + b'2026' + b'\0' * 30 + b'\xff')
EOF
}
song 101 3 440 "Калинка" "Иван Петров"
song 102 4 523 "Summer Rain" "Anna Lee"
song 103 5 330 "Ночной город" "Мария Светлова"
song 104 4 392 "Blue Sky" "The Drifters"
song 105 3 294 "Звёзды" "Иван Петров"
song 106 2 587 "Morning Tea" "Anna Lee"
photo() { $C -size 96x96 gradient:"$2" -gravity center -pointsize 36 -fill white -annotate 0 "$3" -quality 70 photos/$1.jpg; }
photo ivan "#1a4f8b-#9ac" "ИП"
photo anna "#8b1a4f-#fac" "AL"
photo maria "#4f1a8b-#caf" "МС"
photo drifters "#1a8b4f-#afc" "TD"
$C -size 240x320 gradient:"#012742-#3a7bd5" -quality 60 images/bg_blue.jpg
$C -size 240x320 gradient:"#ff9a3c-#5b1a3a" -quality 60 images/bg_sunset.jpg
$C -size 240x320 gradient:"#0b3d0b-#c00" -gravity center -pointsize 26 -fill white -annotate 0 "С Новым годом!" -quality 60 images/splash_newyear.jpg
$C -size 80x40 xc:"#3a7bd5" -gravity center -pointsize 14 -fill white -annotate 0 "Tunebox" images/logo.png
