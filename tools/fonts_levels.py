#!/usr/bin/env python3
"""Writes the image fonts src/main/assets/f0..f5/font_0.png + font_0.dat (the non-HD layout that
ImageFont.init(path) reads) from Debian's DejaVu fonts, and the level tables quest.dat and
endless.dat (the layout Levels.loadLevels reads through DataBuffer).
Needs python3-pil and fonts-dejavu-core (apt). Run from anywhere: /usr/bin/python3 tools/fonts_levels.py"""
import os, struct
from PIL import Image, ImageDraw, ImageFont

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
DEJAVU = "/usr/share/fonts/truetype/dejavu/"
# printable ASCII; ' ' and '|' are drawn as spaceWidth by ImageFont, so they get no glyph
CHARS = "".join(chr(c) for c in range(33, 127) if chr(c) != "|")

# index: (ttf, pixel size, fill, outline). 0 captions/level banner, 1 tabs/headers, 2 name keyboard
# letters, 3 clock/score/award numbers, 4 window and hint text, 5 button labels.
FONTS = [
	("DejaVuSansCondensed-Bold.ttf", 18, "#f3b011", "#000000"),
	("DejaVuSansCondensed-Bold.ttf", 15, "#f3b011", "#000000"),
	("DejaVuSans-Bold.ttf", 16, "#ffffff", "#201803"),
	("DejaVuSans-Bold.ttf", 13, "#3a1f02", "#fff000"),
	("DejaVuSansCondensed-Bold.ttf", 13, "#3a2a10", "#fff4d8"),
	("DejaVuSansCondensed-Bold.ttf", 14, "#ffffff", "#201803"),
]
DRAWN = {2: {"[": "\u2190"}}	# the keyboard's delete key is the glyph '[': draw it as a left arrow

def utf(ch):	# DataOutputStream.writeUTF for one BMP character
	e = ch.encode("utf-8")
	return struct.pack(">H", len(e)) + e

def font(n, ttf, size, fill, outline):
	f = ImageFont.truetype(DEJAVU + ttf, size)
	look = [DRAWN.get(n, {}).get(c, c) for c in CHARS]
	boxes = [f.getbbox(c, stroke_width=1) for c in look]	# relative to the ascender line
	top, bottom = min(b[1] for b in boxes), max(b[3] for b in boxes)
	# a cell runs from the outline's left edge to the advance (or the ink, if wider)
	widths = [max(b[2], round(f.getlength(c))) - min(b[0], 0) for c, b in zip(look, boxes)]
	img = Image.new("RGBA", (sum(widths), bottom - top), (0, 0, 0, 0))
	d, x = ImageDraw.Draw(img), 0
	for c, b, w in zip(look, boxes, widths):
		d.text((x - min(b[0], 0), -top), c, font=f, fill=fill, stroke_width=1, stroke_fill=outline)
		x += w
	ascent = f.getmetrics()[0]
	# u8 count | s8 tracing | u8 spaceWidth | s8 baseline (rows below the baseline) | count x {UTF, s8 width};
	# tracing -1 lets the outlines of neighbouring glyphs overlap
	dat = struct.pack(">BbBb", len(CHARS), -1, round(f.getlength(" ")) + 1, bottom - ascent)
	dat += b"".join(utf(c) + struct.pack(">b", w) for c, w in zip(CHARS, widths))
	os.makedirs(os.path.join(ASSETS, "f%d" % n), exist_ok=True)
	img.save(os.path.join(ASSETS, "f%d" % n, "font_0.png"), optimize=True)
	open(os.path.join(ASSETS, "f%d" % n, "font_0.dat"), "wb").write(dat)

def arr(b):	# DataBuffer array: u16 LE length, then the bytes; length 0 reads back as null
	return struct.pack("<H", len(b)) + b

def row(gems, gold_s, gold, silver_s, silver, money, dust, steel, chain, building=-1, blevel=0):
	# Levels.loadLevels: gems, excluded kinds, forbid flags, gold m:s, gold, silver m:s, silver,
	# default gold, dust-out speed, building id and level, moves to win, level id (-1 = random board)
	return struct.pack("<BBBBBhBBhhhbbbb", gems, 0, (not steel) | (not chain) << 1, gold_s // 60, gold_s % 60,
		gold, silver_s // 60, silver_s % 60, silver, money, dust, building, blevel, -1, -1)

# one caps entry for all levels (Match3Board takes row min(level, last) and computes each value as
# base + step * (min(level, LEVEL) / koef)): flags, then {base, step, koef, LEVEL} for steel
# probability (%), steel max, chain probability (%) and chain max
CAPS = struct.pack("<B" + "iiiB" * 4, 0, 5, 1, 10, 100, 2, 1, 20, 120, 5, 1, 10, 100, 2, 1, 20, 120)

def levels(name, rows):
	data = bytes([1, len(rows)]) + arr(b"".join(rows)) + arr(b"") + arr(CAPS)
	assert len(data) <= 12000	# Loader.readData keeps 12000 bytes
	open(os.path.join(ASSETS, name), "wb").write(data)

# quest level (0-based) -> town item 0..15 and the level it must be bought to; each item level is
# on sale (Town.*Dependence) before the quest level that asks for it
NEEDS = {9: (7, 2), 17: (9, 2), 25: (3, 1), 28: (11, 2), 31: (7, 3), 45: (9, 3), 60: (7, 4),
	77: (1, 4), 90: (10, 4), 110: (13, 4)}

def quest(l):	# gold time 4 s and silver time 6 s per crystal; steel from level 21, chain from 51
	gems = 20 + l
	return row(gems, 4 * gems + 10, 40 + l, 6 * gems + 20, 25 + l * 2 // 3, 15 + l // 3, 100 + 4 * l,
		l >= 20, l >= 50, *NEEDS.get(l, (-1, 0)))

def endless(l):	# reaching wave l (1..32) gives town item (l-1)%16 at level 1, then at level 2
	gems = 15 + 2 * l
	return row(gems, 4 * gems + 10, 0, 6 * gems + 20, 0, 0, 100 + 8 * l, l >= 10, l >= 20,
		*(((l - 1) % 16, 1 + (l - 1) // 16) if 1 <= l <= 32 else (-1, 0)))

if __name__ == "__main__":
	for n, spec in enumerate(FONTS):
		font(n, *spec)
	levels("quest.dat", [quest(l) for l in range(120)])
	levels("endless.dat", [endless(l) for l in range(40)])
