package com.jalrorel.game.montezuma2;

import java.util.Random;

/**
 * Small static helpers: random numbers, integer maths, 16.16 fixed point, rect shifting, key
 * navigation between points, time strings and image scaling.
 */
public class GameUtil
{
	private static final Random random = new Random();

	/**
	 * @return a value in 0..n-1, or 0 when n is 0 or less
	 */
	public static int getRandom(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		return random.nextInt(n);
	}

	public static int abs(int a)
	{
		return a < 0 ? -a : a;
	}

	/**
	 * @return -1, 0 or 1
	 */
	public static int sign(int a)
	{
		return a > 0 ? 1 : (a < 0 ? -1 : 0);
	}

	/**
	 * Integer square root, rounded down; 0 for values below 1.
	 */
	public static int sqrt(int a)
	{
		if (a <= 0)
		{
			return 0;
		}
		int r = (int) Math.sqrt(a);
		while ((long) r * r > a)
		{
			r--;
		}
		while ((long) (r + 1) * (r + 1) <= a)
		{
			r++;
		}
		return r;
	}

	/**
	 * Position at step cur of len steps on the way from "from" to "to". A way of length 0 is
	 * already at its end.
	 */
	public static int getPos(int from, int to, int len, int cur)
	{
		if (len == 0)
		{
			return to;
		}
		return from + (to - from) * cur / len;
	}

	/**
	 * Shifts the rects {left, top, right, bottom} from index first on by dx and dy.
	 */
	public static void correctRects(int[][] r, int first, int dx, int dy)
	{
		for (int i = first; i < r.length; i++)
		{
			r[i][0] += dx;
			r[i][2] += dx;
			r[i][1] += dy;
			r[i][3] += dy;
		}
	}

	/**
	 * Finds the point nearest to point cur that lies in direction dir (GameView keys: 0 right,
	 * 1 left, 2 up, 3 down). The distance along dir counts once and the distance across it counts
	 * twice, times w[dir]. Null points are skipped.
	 *
	 * @return the index found, cur when nothing lies that way, or the first point when cur is none
	 */
	public static int getNearPoint(int cur, int dir, int[][] pts, int[] w)
	{
		if (cur < 0 || cur >= pts.length || pts[cur] == null)
		{
			for (int i = 0; i < pts.length; i++)
			{
				if (pts[i] != null)
				{
					return i;
				}
			}
			return cur;
		}
		int best = cur;
		int bestScore = Integer.MAX_VALUE;
		for (int i = 0; i < pts.length; i++)
		{
			if (i == cur || pts[i] == null)
			{
				continue;
			}
			int score = score(pts[cur], pts[i], dir, w);
			if (score >= 0 && score < bestScore)
			{
				bestScore = score;
				best = i;
			}
		}
		return best;
	}

	/**
	 * The same as getNearPoint(int, int, int[][], int[]) over the centres of the first count
	 * items.
	 */
	public static int getNearPoint(int cur, int dir, ItemMon[] items, int count, int[] w)
	{
		int[][] pts = new int[count][];
		for (int i = 0; i < count; i++)
		{
			if (items[i] != null)
			{
				pts[i] = items[i].point;
			}
		}
		return getNearPoint(cur, dir, pts, w);
	}

	/**
	 * @return the weighted distance from a to b, or -1 when b does not lie in direction dir
	 */
	private static int score(int[] a, int[] b, int dir, int[] w)
	{
		int dx = b[0] - a[0];
		int dy = b[1] - a[1];
		int along;
		int across;
		switch (dir)
		{
			case 0:
				along = dx;
				across = dy;
				break;
			case 1:
				along = -dx;
				across = dy;
				break;
			case 2:
				along = -dy;
				across = dx;
				break;
			case 3:
				along = dy;
				across = dx;
				break;
			default:
				return -1;
		}
		if (along <= 0)
		{
			return -1;
		}
		return along + 2 * abs(across) * w[dir];
	}

	/**
	 * @return "m:ss", minutes not padded
	 */
	public static String formatTimeString(int sec)
	{
		int s = sec % 60;
		return (sec / 60) + (s < 10 ? ":0" : ":") + s;
	}

	/**
	 * @return "d:hh:mm" for a time in seconds
	 */
	public static String formatTimeStringDHM(int sec)
	{
		int m = (sec / 60) % 60;
		int h = (sec / 3600) % 24;
		return (sec / 86400) + (h < 10 ? ":0" : ":") + h + (m < 10 ? ":0" : ":") + m;
	}

	public static int int2Fixed(int a)
	{
		return a << 16;
	}

	public static int fixed2Int(int a)
	{
		return a >> 16;
	}

	public static int fixMul(int a, int b)
	{
		return (int) (((long) a * b) >> 16);
	}

	/**
	 * Scales src to w x h (nearest pixel).
	 *
	 * @return the w*h ARGB pixels, row by row
	 */
	public static int[] resizeImg(Image src, int w, int h)
	{
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] srcRgb = new int[sw * sh];
		src.getRGB(srcRgb, 0, sw, 0, 0, sw, sh);
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			int row = (y * sh / h) * sw;
			for (int x = 0; x < w; x++)
			{
				rgb[y * w + x] = srcRgb[row + x * sw / w];
			}
		}
		return rgb;
	}
}
