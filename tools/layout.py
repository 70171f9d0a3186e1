#!/usr/bin/env python3
"""Writes the screen layout data and placeholder art for one 480x320 landscape screen (dConst STAGE 10,
non-HD) into src/main/assets: stage.d (the int table dConst.var reads, through DataBuffer), the Loader
databases m.n a.l b.l c.l d.l e.l f.l g.l, and img/b..i.png (the sprites their collections cut), img/l0,
l1 (logos), bg, b1 (town), bl1..bl5 (bonus levels), social_networks/sn_*.png (menu link buttons). Every sprite is one solid shape; buttons carry a word.
Needs python3-pil and fonts-dejavu-core (apt). Run: /usr/bin/python3 tools/layout.py
Formats: Loader.java (.l/.n: big-endian u16, tables 0..7), Game.java:514 (stage.d: LE int count + ints)."""
import os, random, struct
from PIL import Image, ImageDraw, ImageFont

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"
W, H = 480, 320

# colours: totems (Town.TOTEM_*), gem kinds (each wears the colour of the totem its matches raise,
# Match3Board.KIND_TOTEM), buttons and their pressed state, panels
KIND = ["#2e6fe0", "#e03030", "#f08020", "#f4f4f4", "#30b040", "#f0e030", "#9040d0"]
GEM = [KIND[t] for t in (0, 2, 1, 3, 4, 5, 6)]
KIND_SHAPE = ["oval", "diamond", "rect", "hex", "up", "down", "left"]
BTN, BTN_ON, BTN_OFF = "#2f6fb0", "#f08a24", "#707070"
DARK, PANEL, PAPER, FRAME = "#1d3b3a", "#3b2a1a", "#e9dcb8", "#6b4423"

# ---------- atlases: one PNG per image letter, items are solid shapes ----------
class Atlas:
	def __init__(s): s.items, s.keys = [], {}
	def add(s, key, w, h, color, word, shape):
		if key not in s.keys:
			s.keys[key] = len(s.items)
			s.items.append([w, h, color, word, shape, 0, 0])
		it = s.items[s.keys[key]]
		assert (it[0], it[1]) == (w, h), key
		return s.keys[key]
	def save(s, path):
		x = y = rowh = 0; width = 1024	# shelf packing, tallest first
		for it in sorted(s.items, key=lambda i: -i[1]):
			if x + it[0] > width: x, y, rowh = 0, y + rowh + 1, 0
			it[5], it[6] = x, y; x += it[0] + 1; rowh = max(rowh, it[1])
		img = Image.new("RGBA", (width, y + rowh + 1), (0, 0, 0, 0))
		for w, h, color, word, shape, x, y in s.items: shape_at(img, x, y, w, h, color, word, shape)
		img.save(path, optimize=True)

def shape_at(img, x, y, w, h, color, word=None, shape="rect"):
	d = ImageDraw.Draw(img); x2, y2 = x + w - 1, y + h - 1; cx, cy = x + w / 2, y + h / 2
	poly = {"diamond": [(cx, y), (x2, cy), (cx, y2), (x, cy)], "up": [(cx, y), (x2, y2), (x, y2)],
		"down": [(x, y), (x2, y), (cx, y2)], "left": [(x, cy), (x2, y), (x2, y2)], "right": [(x, y), (x2, cy), (x, y2)],
		"ul": [(x, y), (x2, y), (x, y2)], "ur": [(x, y), (x2, y), (x2, y2)], "dr": [(x2, y), (x2, y2), (x, y2)],
		"dl": [(x, y), (x2, y2), (x, y2)],
		"hex": [(x + w / 4, y), (x2 - w / 4, y), (x2, cy), (x2 - w / 4, y2), (x + w / 4, y2), (x, cy)]}
	if shape == "oval": d.ellipse([x, y, x2, y2], fill=color)
	elif shape in poly: d.polygon(poly[shape], fill=color)
	else: d.rectangle([x, y, x2, y2], fill=color)
	if word:
		size = max(6, int(h * 0.55))
		while size > 6 and ImageFont.truetype(FONT, size).getlength(word) > w - 4: size -= 1
		f = ImageFont.truetype(FONT, size)
		d.text((cx, cy), word, font=f, fill="#ffffff", anchor="mm", stroke_width=1, stroke_fill="#101010")

ATL = {c: Atlas() for c in "bcdefghi"}

# ---------- one Loader database ----------
class Layout:
	def __init__(s, name, letters, size=None):
		s.name, s.letters, s.size = name, letters, size	# letters[k-1] = image of collection k
		s.inv, s.anims, s.menus = [], {}, []
	def R(s, x, y, w, h):	# invisible rectangle: collection 0 never draws (image -1 in every mode)
		if (w, h) not in s.inv: s.inv.append((w, h))
		return (0, s.inv.index((w, h)), x, y)
	def S(s, letter, key, x, y, w, h, color, word=None, shape="rect"):
		return (s.letters.index(letter) + 1, ATL[letter].add(key, w, h, color, word, shape), x, y)
	def A(s, i, *frames): s.anims[i] = [list(f) for f in frames]
	def build(s):
		recs = {t: [] for t in range(8)}
		colls = [[(0, 0, w, h) for w, h in s.inv]] + [[(i[5], i[6], i[0], i[1]) for i in ATL[c].items] for c in s.letters]
		for items in colls: recs[0].append(b"".join(b"\0" + struct.pack(">HHHH", *i) for i in items))
		for a in range(max(s.anims) + 1):
			frames = s.anims.get(a, [[]]); hdr, pool, first = bytearray([len(frames), 0]), bytearray(), 0
			for layers in frames:
				hdr += struct.pack(">Hb", first, len(layers)); first += len(layers)
				for l in layers: pool += struct.pack(">BHHH", *l)
			recs[2].append(bytes(hdr + pool))
		recs[4] = s.menus
		if s.size: recs[5] = [struct.pack(">HH", *s.size)]
		off = 2 + sum(1 + 2 * len(recs[t]) for t in range(8)); table, body = bytearray(), bytearray()
		for t in range(8):
			table.append(len(recs[t]))
			for r in recs[t]: table += struct.pack(">H", off + len(body)); body += r
		out = b"\0\0" + table + body
		assert len(out) <= 12000 and off + len(body) < 65536, s.name
		open(os.path.join(ASSETS, s.name), "wb").write(out)
		return len(out)

def menu(anims=(), texts=()):	# Loader.drawItemMenu record: no mosaics, placements, texts, 10 key bytes
	b = bytearray([0, len(anims)])
	for a, x, y in anims: b += struct.pack(">BBHHH", a, 0, 0, x, y)
	b.append(len(texts))
	for font, tid, x, y, anchor, align, maxw in texts: b += struct.pack(">BBHHBBHB", font, tid, x, y, anchor, align, maxw, 0)
	return bytes(b + bytes([0] * 8 + [255, 0]))

# ---------- shared pieces ----------
def frame_style(L, key, header=True):
	"""Frames 0-8 window cells (24 px), 9-14 button caps/middle normal and pressed, 15 button sizes,
	16 cell size and header band, 17-22 and 23-28 the same buttons in green and grey."""
	c = lambda n, col: L.S("d", key + "c" + n, 0, 0, 24, 24, col)
	top = FRAME if not header else "#4a2e14"
	f = [[c("t", top)], [c("t", top)], [c("t", top)], [c("e", FRAME)], [c("e", FRAME)], [c("e", FRAME)],
		[c("e", FRAME)], [c("e", FRAME)], [c("f", PAPER)]]
	for n, col in (("n", BTN), ("p", BTN_ON)):
		f += [[L.S("d", "cap" + n, 0, 0, 8, 32, col)]] * 2 + [[L.S("d", "mid" + n, 0, 0, 8, 32, col)]]
	f += [[L.R(0, 0, 8, 32), L.R(0, 0, 8, 32)], [L.R(0, 0, 24, 24), L.R(0, 0, 24, 24)]]
	for n, col in (("g", "#2f8f40"), ("G", BTN_ON), ("x", BTN_OFF), ("X", "#505050")):
		f += [[L.S("d", "cap" + n, 0, 0, 8, 32, col)]] * 2 + [[L.S("d", "mid" + n, 0, 0, 8, 32, col)]]
	return f

def button(L, key, w, h, word, col=BTN):	# frame 0 normal, frame 1 pressed
	return [L.S("d", key, 0, 0, w, h, col, word)], [L.S("d", key + "!", 0, 0, w, h, BTN_ON, word)]

def tabs(L):	# frames 0..2: three tab pictures, tab t highlighted (drawn at touch of tab 0)
	return [[L.S("d", "tab" + ("!" if i == t else ""), 157 * i, 0, 150, 32, "#7a2020" if i == t else "#30404a")
		for i in range(3)] for t in range(3)]

def hint_arrow(L, key):	# frame 0 gives the size, 1..4 point to quads 0..3 (up-left .. down-left)
	return [[L.R(0, 0, 32, 32)]] + [[L.S("d", key + q, 0, 0, 32, 32, "#ff40ff", shape=q)] for q in ("ul", "ur", "dr", "dl")]

BACK = (64, 40)
BR, BL = (416, 280, 64, 40), (0, 280, 64, 40)	# pinned by the screens to the bottom-right / bottom-left corner
TOP_TABS = lambda L: [L.R(8, 4, 150, 32), L.R(165, 4, 150, 32), L.R(322, 4, 150, 32)]

# ---------- /m.n: menus (mode 0: collections b c d e; the title screen sees only b) ----------
def menus():
	L = Layout("m.n", ["b", "c", "d", "e"]); R, S = L.R, L.S
	mode = [R(140, 64 + 56 * i, 200, 48) for i in range(3)]
	small = {4: 24, 5: 88, 6: 152, 7: 216, 9: 280, 8: 344, 3: 432}	# exit in the corner that Back taps
	rects = mode + [R(small[i], 272 if i == 3 else 256, 48, 48) for i in range(3, 10)] + [R(424, 8, 48, 48)]
	L.A(0, rects, rects)
	L.A(1, [S("c", "banner", 100, 8, 280, 44, "#8a5a20")])
	L.A(2, [S("c", "menubg", 0, 0, W, H, DARK)], [R(0, 60, W, 200)], [], [])
	icons = ["EXIT", "OPT", "HELP", "AWD", "TOP", "MORE", "STAT", ""]
	L.A(3, [S("d", "mode0", 0, 0, 200, 48, BTN_OFF)], [S("d", "mode1", 0, 0, 200, 48, BTN)], [S("d", "mode2", 0, 0, 200, 48, BTN_ON)],
		[], [], [], [], [S("d", "sq", 0, 0, 48, 48, BTN)], [S("d", "sq!", 0, 0, 48, 48, BTN_ON)],
		*[[S("e", "ico" + w, 4, 12, 40, 24, "#203040", w)] if w else [] for w in icons])
	L.A(4, [S("c", "man", 0, 0, 64, 80, "#3f7fbf")], [S("c", "woman", 0, 0, 64, 80, "#d0608a")])
	L.A(5, *frame_style(L, "w"))
	L.A(8, *[[S("e", "fly%d" % (i % 5), 0, 0, 10, 8, KIND[i % 5], shape="left" if i < 5 else "right")] for i in range(10)])
	L.A(9, [], [], [S("b", "title", 90, 40, 300, 100, "#c08030", shape="oval"), S("b", "track", 90, 250, 300, 12, "#303030")],
		[S("b", "title", 90, 40, 300, 100, "#c08030", shape="oval"), S("b", "track", 90, 250, 300, 12, "#303030")], [], [R(90, 250, 300, 12)])
	L.A(10, [S("b", "bar", 0, 0, 300, 12, "#f0c020")])
	# options: rects 0 back, 1 sound row, 2 vibration, 3 language, 4 player, 5/6/11 switches, 7/8 name, 9/12 volume, 10 music
	row = lambda y: R(64, y, 240, 36)
	opt = [R(*BR), row(40), row(124), row(166), row(208), R(312, 40, 52, 36), R(312, 124, 52, 36),
		R(312, 208, 52, 36), R(372, 208, 96, 36), R(372, 40, 96, 36), row(82), R(312, 82, 52, 36), R(372, 82, 96, 36)]
	L.A(11, [], opt, [], [R(56, 32, 368, 232)])
	L.A(12, *button(L, "row", 240, 36, None))
	L.A(13, [S("d", "on", 0, 0, 52, 36, "#2f8f40", "ON")], [S("d", "off", 0, 0, 52, 36, "#8f2f2f", "OFF")])
	L.A(14, *button(L, "back", *BACK, "BACK"))
	L.A(15, [S("c", "panel", 0, 0, 368, 232, PAPER)])
	L.A(16, [R(0, 0, 100, 36), R(0, 0, 16, 36)], [S("d", "track", 0, 14, 100, 8, "#404040")],
		[S("d", "knob", 0, 0, 16, 36, BTN_ON)], [S("d", "knob0", 0, 0, 16, 36, BTN_OFF)])
	L.A(18, [], [R(*BR), R(0, 280, 64, 40), R(8, 136, 40, 40), R(432, 136, 40, 40)], [], [R(56, 32, 368, 232)])
	L.A(19, *button(L, "info", 64, 40, "INFO"))
	L.A(20, [S("d", "prev", 0, 0, 40, 40, BTN, shape="left")])
	L.A(21, [S("d", "next", 0, 0, 40, 40, BTN, shape="right")])
	L.A(23, [], [R(*BR), R(0, 280, 64, 40)], [], [R(56, 32, 368, 232)], [R(56, 40, 368, 224), R(0, 0, 64, 64)])
	L.A(24, [S("c", "aboutico", 0, 0, 64, 64, "#c08030", shape="oval")])
	L.A(25, [S("d", "mail", 0, 0, 64, 40, BTN, "MAIL")])
	L.A(26, [], [R(*BR)], [], [R(56, 32, 368, 232)])
	L.A(27, [R(358, 180, 1, 1)], [R(104 * (i % 4), 110 * (i // 4), 88, 70) for i in range(8)])
	L.A(28, *button(L, "lang", 88, 70, None))
	L.A(29, [S("d", "lup", 0, 0, 40, 24, BTN, shape="up")], [S("d", "ldown", 0, 0, 40, 24, BTN, shape="down")])
	L.A(30, [], [R(*BR), R(6, 300, 2, 2), R(8, 136, 40, 40), R(432, 136, 40, 40)], [], [R(56, 32, 368, 232)])
	L.A(32, [S("e", "mask%d" % i, 42 * i, 0, 12, 12, ("#30b040", "#f0e030", "#2e6fe0")[i]) for i in range(3)])
	back4 = [(11, 0, 0), (17, 0, 0), (15, 0, 0), (14, 0, 0)]	# layout, decoration, panel, back button
	title = lambda tid: (0, tid, 0, 6, 17, 1, 400)
	page = (1, 0, 0, 290, 17, 1, 200)	# "n / N", written by MainMenu
	recs = [menu() for _ in range(18)]
	recs[1] = menu([(9, 0, 0), (10, 0, 0)])
	recs[2] = menu([(0, 0, 0), (17, 0, 0), (2, 0, 0), (3, 0, 0), (4, 40, 120), (5, 0, 0), (1, 0, 0), (17, 0, 0), (8, 0, 0)],
		[(1, 0, 72, 206, 17, 0, 130)])	# the name below the link buttons: 8 letters take up to 120 px
	recs[3] = menu(back4 + [(12, 0, 0)] * 5 + [(13, 0, 0)] * 2 + [(16, 0, 0), (13, 0, 0)],
		[title(4)] + [(5, t, 0, 0, 17, 0, 230) for t in (10, 9, 11, 12)] + [(4, 186, 0, 0, 20, 0, 60), (4, 0, 0, 0, 20, 0, 100), (5, 8, 0, 0, 17, 0, 230)])
	NUDGE = lambda t: 15 if t in (214, 219, 224, 229, 234, 236) else 0	# Loader moves these 15 px left on STAGE 10
	for p, n in enumerate((4, 9, 10, 11, 12, 13, 14)):	# help pages: a heading, then texts, T208..T236
		ids = range(*[208, 214, 219, 224, 229, 232, 236, 237][p:p + 2])
		recs[n] = menu([(18, 0, 0), (17, 0, 0), (15, 0, 0), (14, 0, 0), (19, 0, 280), (20, 0, 136), (21, 0, 136)],
			[title(5), page, (1, ids[0], NUDGE(ids[0]), 38, 17, 1, 360)] + [(4, t, NUDGE(t), 22 + 40 * k, 17, 1, 350) for k, t in enumerate(ids) if k])
	recs[5] = menu([(23, 0, 0), (17, 0, 0), (15, 0, 0), (14, 0, 0), (24, 0, 0), (25, 0, 280)], [title(237)])
	recs[8] = menu([(26, 0, 0), (17, 0, 0), (15, 0, 0), (14, 0, 0), (27, 0, 0), (28, 0, 0), (29, 0, 0)], [title(11)])
	for p in range(3):	# statistics pages 15..17: title, page, name, mode, labels, then values (MainMenu.onDrawMenuText)
		lab = lambda tid, y: (4, tid, 150, y, 20, 0, 170)
		val = lambda x, y: (4, 0, x, y, 20, 0, 140)
		ys = [70, 98, 126, 154, 182]
		t = [title(193), page, (1, 0, 96, 156 if p else 134, 17, 0, 140), (1, p, 300, 40, 17, 0, 260)]
		if p == 0:
			t += [lab(tid, y) for tid, y in zip((187, 188, 189, 190, 191), ys)]
			t += [val(320, y) for y in ys[:4]] + [val(336 + 42 * i, 182) for i in range(3)]
		else:
			t += [lab(tid, y) for tid, y in zip((188, 189, 110 if p == 1 else 194), ys)] + [(4, 186, 96, 134, 17, 0, 140)]
			t += [val(320, y) for y in ys[:3]]
		recs[15 + p] = menu([(30, 0, 0), (17, 0, 0), (15, 0, 0), (14, 0, 0), (20, 0, 136), (21, 0, 136), (4, 64, 48),
			(32 if p == 0 else 17, 322, 184)], t)
	L.menus = recs
	return L

# ---------- /c.l awards (coll1 d, coll2 e) ----------
def awards():
	L = Layout("c.l", ["d", "e"]); R, S = L.R, L.S
	t = [R(*BR)] + TOP_TABS(L) + [R(81, 11, 2, 2), R(0, 280, 40, 40), R(262, 288, 24, 24), R(300, 288, 24, 24), R(340, 300, 4, 4)]
	L.A(0, [], t)
	row = [S("e", "arow", 0, 0, 432, 72, "#30404a")]
	L.A(1, *tabs(L), row, [S("e", "arow1", 0, 0, 432, 72, "#2f5a3a")], [S("e", "arow0", 0, 0, 432, 72, "#26282c")],
		[S("e", "pbg", 60, 58, 200, 8, "#101010")], [S("e", "pfill", 0, 0, 200, 8, "#60d060")],
		*[[S("e", "award%d" % i, 6, 12, 48, 48, "hsl(%d,70%%,55%%)" % (i * 37 % 360), shape=("oval", "diamond", "hex")[i % 3])] for i in range(29)],
		[S("d", "thumb", 0, 0, 8, 24, BTN_ON)], [S("e", "hline", 0, 2, 448, 4, "#c08030")],
		[S("d", "prev", 0, 0, 40, 40, BTN, shape="left")], [S("d", "next", 0, 0, 40, 40, BTN, shape="right")])
	L.A(2, *button(L, "back", *BACK, "BACK"))
	L.A(3, [R(0, 0, 448, 8)], [R(0, 6, 432, 76), R(60, 10, 8, 8), R(60, 28, 8, 8), R(60, 64, 200, 8), R(380, 6, 50, 70)], [R(436, 0, 8, 24)])
	L.A(4, [], [])
	L.A(6, *frame_style(L, "w"))
	return L

# ---------- /d.l records (coll1 d, coll2 e) ----------
def records():
	L = Layout("d.l", ["d", "e"]); R, S = L.R, L.S
	L.A(0, [], [R(*BR), R(0, 280, 40, 40)] + TOP_TABS(L) + [R(81, 11, 2, 2), R(262, 288, 24, 24), R(300, 288, 24, 24)])
	L.A(1, *tabs(L), [S("e", "rhead", 0, 0, 448, 24, "#4a2e14")], [S("e", "rrow", 0, 0, 448, 38, "#30404a")],
		[S("e", "rcur", 0, 0, 448, 44, "#7a2020")], [], [S("e", "rsep", 0, 38, 448, 2, "#101010")], [],
		[R(0, 0, 448, 24), R(40, 0, 8, 8), R(300, 0, 8, 8)], [R(0, 0, 448, 40), R(8, 0, 8, 8), R(300, 0, 8, 8)], [], [R(0, 0, 448, 44)],
		[S("d", "prev", 0, 0, 40, 40, BTN, shape="left")], [S("d", "next", 0, 0, 40, 40, BTN, shape="right")])
	L.A(2, *button(L, "back", *BACK, "BACK"))
	L.A(3, *frame_style(L, "w"))
	L.A(4, [], [])
	return L

# ---------- /b.l quest map (coll1 d, coll2 e) ----------
def map_():
	L = Layout("b.l", ["d", "e"]); R, S = L.R, L.S
	L.A(0, [], [R(*BR), R(*BL)] + TOP_TABS(L) + [R(81, 11, 2, 2), R(262, 288, 24, 24), R(300, 288, 24, 24)])
	cells = [R(4 + 48 * i, 4, 40, 40) for i in range(8)]
	L.A(1, cells + [R(396, 4, 40, 40)], [R(0, 0, 448, 48)], cells)
	cell = lambda k, col, word=None: [S("e", k, 0, 0, 40, 40, col, word)]
	L.A(2, *tabs(L), [S("e", "mrow0", 0, 0, 448, 46, "#26282c")], [S("e", "mrow1", 0, 0, 448, 46, "#30404a")],
		*[[S("e", "mtag%d" % j, 440, 4, 6, 38, KIND[j])] for j in range(5)],
		cell("mlock", "#555555"), cell("mopen", "#5fa8e0"), cell("mgold", "#f0c020", "1"), cell("msilver", "#c0c0c8", "2"),
		cell("mdone", "#b07040", "3"), *[[S("e", "mbon%d" % j, 396, 4, 40, 40, KIND[j], "B", shape="diamond")] for j in range(5)],
		[S("e", "mbonlock", 396, 4, 40, 40, "#555555", shape="diamond")], [S("e", "mcheck", 424, 6, 12, 12, "#30d040", shape="oval")],
		[S("d", "tablock", 108, 8, 38, 16, "#202020", "LOCK")],
		[S("d", "prev", 0, 0, 40, 40, BTN, shape="left")], [S("d", "next", 0, 0, 40, 40, BTN, shape="right")])
	L.A(3, *frame_style(L, "w"))
	L.A(4, *button(L, "menu", *BACK, "MENU"))
	L.A(5, *button(L, "town", *BACK, "TOWN", "#2f8f40"))
	L.A(6, [], [])
	L.A(7, *frame_style(L, "v", False))
	L.A(8, [S("d", "cursor", 0, 0, 12, 12, "#ffffff", shape="oval")], [S("d", "cursor2", 0, 0, 8, 8, "#ffff00", shape="oval")])
	L.A(9, *hint_arrow(L, "ha"))
	return L

# ---------- /a.l town (coll1 d, coll2 f) ----------
TOWN_COL = KIND + ["#f06000", "#ff3000", "#60c0ff", "#c0a000", "#40e0c0", "#ffffff", "#d0a040", "#a0ff60", "#60a0ff"]
def town():
	L = Layout("a.l", ["d", "f"]); R, S = L.R, L.S
	slot = [(60 * (j % 8), 32 + 124 * (j // 8)) for j in range(16)]
	L.A(0, [], [R(*BR)] + [R(x + 10, y + 78, 40, 40) for x, y in slot], [],
		[R(x + 4, y + 2, 52, 70) for x, y in slot], [], [R(x + 4, y + 54, 18, 18) for x, y in slot])
	L.A(1, *frame_style(L, "w"))
	L.A(2, *button(L, "back", *BACK, "BACK"))
	ic = [[] for _ in range(51)]
	for f, col in ((1, "#203a70"), (3, "#702020"), (5, "#206030"), (48, "#6090f0"), (49, "#f06060"), (50, "#60f090")):
		ic[f] = [S("f", "ibg%d" % f, 0, 0, 40, 40, col)]
	for j in range(7): ic[8 + 2 * j] = [S("f", "it%d" % j, 6, 6, 28, 28, KIND[j], shape="oval")]
	for k, w in enumerate(("BOM", "FIR", "SOL", "", "TIM", "?")):
		if w: ic[22 + 2 * k] = [S("f", "ib%d" % k, 6, 6, 28, 28, "#202020", w, shape="hex")]
	for k, w in enumerate(("GEM", "GOD", "CLK")): ic[34 + 2 * k] = [S("f", "iu%d" % k, 6, 6, 28, 28, "#204020", w)]
	for n in range(4):
		ic[39 + n] = [S("f", "ix%d" % n, 6, 6, 28, 28, "#402060", "x%d" % (n + 2), shape="oval")]
		ic[43 + n] = [S("f", "ilv%d" % n, 26, 26, 14, 14, "#f0f0f0", str(n + 1))]
	ic[47] = [S("f", "lvmark", 0, 0, 18, 18, "#fff0a0", shape="oval")]
	L.A(3, *ic)
	for j in range(16):	# buildings: anims 4..19, frame = level 0..4, bottom-aligned in 52x70
		L.A(4 + j, *[[S("f", "bd%d_%d" % (j, k), 0, 70 - (16 + 13 * k), 52, 16 + 13 * k, TOWN_COL[j], shape="up" if k == 0 else "rect")] for k in range(5)])
	L.A(20, [S("f", "goldbg", 0, 0, 160, 28, PANEL), S("f", "coin", 6, 4, 20, 20, "#f0c020", shape="oval")])
	L.A(21, [S("f", "progbg", 0, 0, 200, 28, PANEL)], *[[S("f", "prog%d" % i, 54, 4 + 7 * i, 140, 5, ("#f0c020", "#c0c0c8", "#60d060")[i])] for i in range(3)],
		*[[S("f", "rank%d" % i, 6, 4, 40, 20, "hsl(%d,60%%,45%%)" % (i * 60), "R%d" % i)] for i in range(5)])
	L.A(22, *frame_style(L, "v", False))
	L.A(23, *[[S("f", "plus", 28, 0, 12, 12, "#30e040", shape="diamond")] if f < 6 else [] for f in range(11)])
	L.A(24, [S("d", "cursor", 0, 0, 12, 12, "#ffffff", shape="oval")], [S("d", "cursor2", 0, 0, 8, 8, "#ffff00", shape="oval")])
	L.A(25, *hint_arrow(L, "ha"))
	L.A(26, [])
	L.A(27, [], [])
	L.A(28, *hint_arrow(L, "ha"))
	L.A(29, *[ic[f + 1] if f % 2 == 0 else [] for f in range(6)])
	return L

# ---------- /e.l level (mode 5: coll1 d, coll2 g, coll3 h; table 5 = level size) ----------
def level():
	L = Layout("e.l", ["d", "g", "h"], (W, H)); R, S = L.R, L.S
	menu_r = R(4, 4, 80, 32)
	t = [menu_r, R(180, 8, 296, 304), R(80, 124, 44, 44), R(128, 124, 44, 44), R(8, 124, 64, 64), R(88, 4, 84, 32),
		R(8, 44, 72, 72), menu_r, R(4, 196, 168, 116), R(24, 60, 40, 40), R(88, 44, 84, 72)]
	L.A(0, [], t)
	L.A(2, *frame_style(L, "w"))
	L.A(3, [S("h", "portbg", 0, 0, 64, 64, PANEL)], [S("h", "man", 8, 4, 48, 56, "#3f7fbf")], [S("h", "woman", 8, 4, 48, 56, "#d0608a")])
	base = [[S("g", "gbase%d" % k, 4, 4, 28, 28, GEM[k], shape=KIND_SHAPE[k])] for k in range(7) for _ in (0, 1)]
	steel = [S("g", "steel", 2, 2, 32, 32, "#7c8894")]	# type 14, the steel block
	L.A(4, *base, steel, [S("g", "ice", 0, 0, 36, 36, "#a0e8ff80")], *[[S("g", "crystal", 22, 2, 12, 12, "#00e8ff", shape="diamond")]] * 10)
	L.A(5, *base)
	L.A(6, *[[S("g", "sel", 0, 0, 28, 28, "#ffffff70")]] * 4)
	L.A(7, *button(L, "gbtn", 44, 44, None), [S("h", "wmix", 2, 14, 40, 16, "#204060", "MIX")], [S("h", "whint", 2, 14, 40, 16, "#206040", "HINT")],
		[S("h", "wrst", 2, 14, 40, 16, "#604020", "RST")], [S("h", "wmix2", 2, 14, 40, 16, "#204060", "MIX+")],
		[S("h", "wrst", 2, 14, 40, 16, "#604020", "RST")], [S("h", "wundo0", 2, 14, 40, 16, BTN_OFF, "UNDO")], [S("h", "wundo", 2, 14, 40, 16, "#604020", "UNDO")])
	L.A(8, *[[S("g", "hdown", 10, 24, 16, 24, "#ffffff", shape="down")]] * 4)
	L.A(9, *[[S("g", "hright", 24, 10, 24, 16, "#ffffff", shape="right")]] * 4)
	L.A(10, [S("h", "clock0", 0, 0, 72, 72, PAPER, shape="oval")], [], [S("h", "clock1", 0, 0, 72, 72, "#f0c020", shape="oval")], [],
		[S("h", "clock2", 0, 0, 72, 72, "#c0c0c8", shape="oval")], [], [S("h", "hub", 32, 32, 8, 8, "#3a1f02", shape="oval")],
		[], [S("h", "mgold", 30, 0, 12, 8, "#f0c020")], [S("h", "msilver", 30, 0, 12, 8, "#c0c0c8")], [S("h", "undo", 12, 54, 48, 16, "#604020", "UNDO")])
	L.A(11, [R(4, 4, 288, 288), R(4, 296, 288, 8)], [S("h", "field", 0, 0, 296, 304, PANEL), S("h", "board", 4, 4, 288, 288, "#2a2018")],
		[S("h", "sbar", 0, 0, 288, 8, "#101010")], [S("h", "sfill", 0, 0, 288, 8, "#f08a24")], [S("h", "sfill2", 0, 0, 288, 8, "#f0e030")], [])
	tp = [(4 + 42 * i, 6) for i in range(4)] + [(25 + 42 * i, 58) for i in range(3)]
	# frame 0: the resting totem rects, then the raised ones
	L.A(12, [R(x, y, 36, 36) for x, y in tp] + [R(x, y - 6, 36, 36) for x, y in tp], [S("h", "totembg", 0, 0, 168, 116, "#2a3a30")],
		*[[S("g", "totem%d" % i, 0, 0, 36, 36, KIND[i], shape="hex")] for i in range(7)])
	L.A(13, [S("h", "menubtn", 0, 0, 80, 32, "#7a2020")], [S("h", "menubtn", 0, 0, 80, 32, "#7a2020")])
	L.A(14, [S("h", "leftbg", 0, 0, 176, H, "#23302c"), S("h", "scorebg", 88, 4, 84, 32, PAPER)])
	L.A(15, [R(0, 0, 36, 36)], [R(0, 0, 28, 28)], [R(0, 0, 36, 36)], [], [R(0, 0, 36, 36)])
	det = [S("g", "detring", 8, 8, 12, 12, "#ffffff", shape="oval"), S("g", "detcore", 10, 10, 8, 8, "#101010", shape="oval")]
	L.A(16, *[[S("g", "gem%d" % k, 0, 0, 28, 28, GEM[k], shape=KIND_SHAPE[k])] + det for k in range(7) for _ in range(8)])	# Detonation gem: a bullseye
	for b, w in enumerate(("FIR", "SOL", "x", "TIM", "?")):	# board bonuses 1..5: 8 frames, then level marks
		marks = [[S("g", "blv%d" % n, 18, 18, 10, 10, "#ffffff", str(n % 10))] for n in range(10)]
		L.A(17 + b, *[[S("g", "bon%d" % b, 0, 0, 28, 28, "#181818", w, shape="hex")]] * 8, *marks)
	fx = lambda k, col, n, sz=28: [[S("g", k, 0, 0, sz, sz, col, shape="oval")]] * n
	L.A(20, *fx("fxtime", "#60a0ff", 8, 16))
	L.A(22, *fx("fxact", "#ffffff80", 6, 36))
	L.A(23, *fx("fxfire", "#ff6000", 8))
	L.A(24, *fx("fxboom", "#ffa020", 8, 36))	# Match3Board.ANIM_EXPLOSION, as wide as anim 15 frame 2
	L.A(25, *fx("fxpost", "#ff3000", 8))
	L.A(26, *fx("fxsol", "#60c0ff", 8, 36))
	for a in (28, 29, 30): L.A(a, *fx("fxfly", "#f0e030", 8, 16))
	L.A(31, *fx("fxtrail", "#fff0a0", 3, 10))
	L.A(27, [R(0, 0, 260, 48)], [S("h", "awardbox", 0, 0, 260, 48, PAPER), S("h", "cup", 8, 8, 32, 32, "#f0c020", shape="down")])
	L.A(33, [R(0, 0, 40, 40)], *[[S("h", "res%d" % i, 0, 0, 40, 40, c, shape="oval")] for i, c in enumerate(("#f0c020", "#c0c0c8", "#b07040", "#555555"))])
	L.A(34, *frame_style(L, "v", False))
	L.A(35, [], t)
	L.A(36, L.anims[12][0], L.anims[12][1], *L.anims[12][2:])
	L.A(37, [], [], [], [], [], [])
	L.A(38, [R(4, 4, 14, 64), R(22, 6, 58, 28), R(22, 40, 58, 28)], [S("h", "crbg", 0, 0, 84, 72, PAPER), S("h", "crtrack", 4, 4, 14, 64, "#404040")],
		[S("h", "crbar", 0, 0, 14, 64, "#40c0f0")])
	L.A(39, [R(4, 4, 76, 14), R(4, 22, 36, 28), R(44, 22, 36, 28)], [S("h", "crbg", 0, 0, 84, 72, PAPER)], [S("h", "crbarh", 0, 0, 76, 14, "#40c0f0")])
	L.A(40, [])
	L.A(41, [])
	L.A(42, *hint_arrow(L, "ha"))
	L.A(43, [R(0, 0, 48, 48)], [S("g", "gem0", 10, 10, 28, 28, GEM[0], shape=KIND_SHAPE[0])])
	return L

# ---------- /f.l heroes and name keyboard (mode 5: coll1 d, coll2 g, coll3 h) ----------
def heroes():
	L = Layout("f.l", ["d", "g", "h"], (W, H)); R, S = L.R, L.S
	L.A(0, [], [R(*BR), R(170, 150, 90, 40), R(275, 150, 90, 40), R(380, 150, 90, 40), R(170, 250, 2, 2), R(300, 250, 2, 2)])
	fs = frame_style(L, "w")
	fs[17] = [S("h", "hbg", 0, 0, 60, 60, DARK)]
	L.A(1, *fs)
	deco = [S("d", "add", 170, 150, 90, 40, BTN, "ADD"), S("d", "edit", 275, 150, 90, 40, BTN, "EDIT"),
		S("d", "del", 380, 150, 90, 40, "#8f2f2f", "DELETE"), S("d", "back", 416, 280, *BACK, BTN, "BACK")]
	deco += [S("h", "slot", 170 + 76 * i, 60, 64, 64, "#30404a") for i in range(4)]
	L.A(3, deco, deco)
	L.A(4, [], [], [], [], [], [S("h", "hman", 0, 0, 64, 64, "#3f7fbf")], [S("h", "hwoman", 0, 0, 64, 64, "#d0608a")], [], [])
	keys = [R(48 * (i % 10), 52 + 52 * (i // 10), 48, 52) for i in range(27)]	# A..Z, delete
	keys += [R(336, 156, 144, 52), R(0, 0, 96, 52), R(384, 0, 96, 52)]	# enter, tabs 0 and 1
	tab = lambda t: [S("d", "ktab" if t == 0 else "ktabf", 0 if t == 0 else 384, 0, 96, 52, "#7a2020", "M" if t == 0 else "F")]
	L.A(5, keys, [S("d", "kbg", 0, 0, 480, 208, PANEL), S("d", "ktab0", 0, 0, 96, 52, "#30404a", "M"), S("d", "ktab0f", 384, 0, 96, 52, "#30404a", "F"),
		S("d", "kname", 100, 8, 280, 36, "#101820")],
		tab(0), tab(1), [S("d", "key", 2, 2, 44, 48, BTN)], [S("d", "enter", 2, 2, 140, 48, "#2f8f40", "OK")],
		[S("d", "tip", 0, 0, 44, 48, BTN_ON)], [R(0, 0, W, 208)], [R(100, 8, 280, 36)], [R(0, 0, 44, 48), R(0, 0, 44, 44)])
	L.A(6, [R(170 + 76 * i, 60, 64, 64) for i in range(4)])
	L.A(7, [S("d", "cursor", 0, 0, 12, 12, "#ffffff", shape="oval")], [S("d", "cursor2", 0, 0, 8, 8, "#ffff00", shape="oval")])
	return L

# ---------- /g.l bonus level (mode 6: coll1 d, coll2 i) ----------
GROUPS = [[5, 4, 4, 4, 4], [4, 6, 5, 5, 5], [4, 4, 4, 4, 4], [3, 4, 4, 4, 5], [4, 4, 5, 5, 4]]	# BonusLevel.frameCount
def bonus():
	L = Layout("g.l", ["d", "i"]); R, S = L.R, L.S
	L.A(0, [], [R(428, 4, 48, 40), R(428, 48, 48, 40), R(428, 92, 48, 40), R(0, 264, 420, 56)])
	L.A(1, *button(L, "pause", 48, 40, "MENU"))
	L.A(2, [S("d", "bb", 0, 0, 48, 40, BTN)], [S("d", "bb!", 0, 0, 48, 40, BTN_ON)], [S("i", "wagain", 4, 12, 40, 16, "#204060", "AGAIN")],
		[S("i", "whint", 4, 12, 40, 16, "#206040", "HINT")])
	rnd = random.Random(8)
	for lv, groups in enumerate(GROUPS):
		spots = rnd.sample([(8 + 32 * c, 8 + 32 * r) for c in range(13) for r in range(8)], sum(groups))
		parts, objs, sprites = [], [], []
		for g, n in enumerate(groups):
			for p in range(n):
				x, y = spots[len(objs)]
				objs.append(R(x, y, 24, 24))
				px, py = 4 + 84 * g + 2 + 26 * (p % 3), 4 + 24 * (p // 3)
				parts.append(R(px, py, 24, 24))
				sprites.append([S("i", "part%d_%d" % ((g + lv) % 7, p % 4), px, py, 24, 24, KIND[(g + lv) % 7], shape=("rect", "oval", "diamond", "up")[p % 4])])
		L.A(3 + lv, [], objs)
		L.A(8 + lv, parts, *sprites)
	L.A(13, [R(4 + 84 * g, 4, 80, 48) for g in range(5)],
		*[[S("i", "panel", 0, 0, 420, 56, PANEL)] + [S("i", "pslot", 4 + 84 * g, 4, 80, 48, "#5a4028") for g in range(5)]] * 5)
	L.A(14, [R(0, 0, 24, 24)], *[[S("d", "barrow", 0, dy, 24, 20, "#ff40ff", shape="down")] for dy in (0, 2, 4, 2)])
	L.A(15, *[[S("i", "trail", 0, 0, 12, 12, "#fff0a0", shape="oval")]] * 5)
	L.A(16, *frame_style(L, "w"))
	L.A(17, *[[S("i", "spark", 8 * (f % 4), 8 * (f % 3), 12, 12, "#f0e030", shape="diamond")] for f in range(11)])
	return L

# ---------- stage.d: dConst.var; index -> value, the rest 0 ----------
STAGE = {3: 3, 4: 5, 6: 34, 7: 14, 9: 336, 10: 264, 11: 312, 12: 216, 13: 336, 14: 240, 16: 3, 18: 1, 20: 200, 21: 140,
	22: 360, 23: 288, 24: 1, 25: 4, 26: 4, 31: 3, 36: 12, 37: 6, 42: 1, 43: 4, 44: 1, 46: 1, 47: 1, 48: 2, 49: -2, 52: 336, 53: 216,
	54: 30, 55: 22, 56: 22, 57: 72, 59: 4, 60: 1, 62: 4, 63: 1, 64: 4, 65: 320, 67: 1, 68: W, 69: H, 70: 1, 72: 1, 73: 1,
	78: 1, 79: 2, 80: 336, 88: 1, 89: 1, 94: 4, 95: 240, 96: 120, 97: 50, 98: 4, 101: 240, 102: 124, 106: 4, 108: 1}

def main():
	os.makedirs(os.path.join(ASSETS, "img"), exist_ok=True)
	vals = [STAGE.get(i, 0) for i in range(109)]
	open(os.path.join(ASSETS, "stage.d"), "wb").write(struct.pack("<%di" % (len(vals) + 1), len(vals), *vals))
	files = [f() for f in (menus, awards, records, map_, town, level, heroes, bonus)]
	for c, a in ATL.items(): a.save(os.path.join(ASSETS, "img", c + ".png"))	# pack first: builds read positions
	for L in files: print(L.name, L.build(), "bytes")
	def plain(name, w, h, col, shape="rect", bg=None):
		img = Image.new("RGBA", (w, h), bg or (0, 0, 0, 0)); shape_at(img, 0, 0, w, h, col, None, shape)
		img.save(os.path.join(ASSETS, "img", name + ".png"), optimize=True)
	plain("l0", 200, 120, "#c08030", "oval"); plain("l1", 200, 120, "#3f7fbf", "diamond")
	plain("bg", W, H, DARK); plain("b1", W, H, "#3a6a30")
	for i, col in enumerate(("#2a4a6a", "#5a3a2a", "#2a5a3a", "#4a2a5a", "#5a5a2a")): plain("bl%d" % (i + 1), W, H, col)
	social()

def social():	# main-menu link buttons (SOCIALNET_LIST 111): sn_1..3 and the close sn_255, "_h" pressed
	os.makedirs(os.path.join(ASSETS, "social_networks"), exist_ok=True)
	for n, word, shape in ((1, "SN1", "oval"), (2, "SN2", "rect"), (3, "SN3", "hex"), (255, "X", "rect")):
		for h, col in (("", "#3a9a8a"), ("_h", BTN_ON)):
			img = Image.new("RGBA", (28, 28), (0, 0, 0, 0)); shape_at(img, 0, 0, 28, 28, col, word, shape)
			img.save(os.path.join(ASSETS, "social_networks", "sn_%d%s.png" % (n, h)), optimize=True)

if __name__ == "__main__":
	main()
