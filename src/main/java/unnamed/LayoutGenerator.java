/*
 * Builds each floor's brick layout and keeps a performance estimate that sets difficulty.
 * generateLayout splits half the brick area into even rectangles, fills each from a template or
 * with random tiles within a share of the point budget, merges singles into larger bricks and
 * writes each with its mirror into GameState.bricks, adding paddle, warp and metal bricks.
 * advanceStage, one step per call, ray-traces a metal layout near the estimate into a point table
 * used at difficulty 4. addScore and updatePerformance feed the estimate. All state is static, and
 * advanceStage waits until generateLayout has run once.
 */
package unnamed;

/**
 * Every buffer below is a static field reused by each call, so one generateLayout call or
 * advanceStage step has to finish before another starts; the public constructor holds no state.
 */
public final class LayoutGenerator {

	public LayoutGenerator() {
	}

	/**
	 * True until the first generateLayout call allocates the arrays sized from gridCols and
	 * levelTables; stage 0 of advanceStage waits on it because stage 1 needs sortPairs and
	 * cellScores.
	 */
	private static boolean initPending = true;
	private static boolean enabled = false;
	/**
	 * Ring spans in cells, taken from GameState when the class loads: topSpan is the run along
	 * each horizontal side of the border ring, sideSpan the run along each vertical side.
	 */
	private static int topSpan = GameState.gridWidth;
	private static int sideSpan = GameState.gridHeight;
	/**
	 * Width of every point table. Rows of primaryScores and secondaryScores hold 20 values and the
	 * loops read gridCols of them, so gridCols must not exceed 20.
	 */
	private static int gridCols = topSpan;
	/**
	 * Running estimate of the player's score, kept within 30000..3000000 by updatePerformance;
	 * getDifficulty maps it to a target and stage 1 ranks metal layouts by their distance from it.
	 */
	public static int performance = 30000;
	/**
	 * Number of updates folded in so far; the old estimate carries this weight against one new
	 * sample.
	 */
	private static int updateCount = 0;
	/**
	 * Points collected since resetScore, averaged over sampleCount by updatePerformance.
	 */
	private static int scoreSum = 0;
	private static int sampleCount = 0;
	/**
	 * Pairs indexed by band 0..7: entry 2*band is the roll above which a random tile rises past
	 * level 3, and entry 2*band+1 is the roll above which it reaches level 5. Band 0 keeps every
	 * tile at level 3, while band 7 lifts every roll but 0 to level 5, subject to the difficulty
	 * caps.
	 */
	private static final int probTable[] = {
		100, 100, 100, 100, 50, 100, 20, 90, 10, 70, 0, 50, 0, 30, 0, 0
	};
	/**
	 * Tiles of the rectangle being filled, row-major with the rectangle width as stride, 0 meaning
	 * empty. splitRect leaves are at most 8x8, 10x2 or 2x8, so 64 cells suffice. A merged tile
	 * lives only in its top-left cell.
	 */
	private static final int scratch[] = new int[64];
	/**
	 * Ring cell count: two horizontal runs of topSpan plus two vertical runs of sideSpan. cells
	 * and cellWeights reserve 200 more slots for layout faces.
	 */
	private static int ringSize = 2 * (topSpan + sideSpan);
	/**
	 * Cell size in pixels, used to turn cell coordinates into points for ray traces and angle
	 * measures.
	 */
	private static int cellW = GameState.TILE_W;
	private static int cellH = GameState.TILE_H;
	/**
	 * Read only by angleOf, with index (shorter leg << 8) / longer leg, which stays within 0..255.
	 * With the complement that angleOf takes, a horizontal direction gives 0, equal legs give
	 * 46080 and a vertical direction gives 92160.
	 */
	private static int atanTable[] = {
		0, 229, 458, 687, 916, 1145, 1374, 1603, 1832, 2061, 2290, 2519, 2748, 2976, 3205, 3433,
		3662, 3890, 4118, 4346, 4574, 4802, 5029, 5257, 5484, 5711, 5938, 6165, 6391, 6618, 6844, 7070, 7296, 7521,
		7746, 7971, 8196, 8421, 8645, 8869, 9093, 9317, 9540, 9763, 9986, 10208, 10431, 10652, 10874, 11095, 11316,
		11537, 11757, 11977, 12197, 12416, 12635, 12853, 13071, 13289, 13507, 13724, 13940, 14157, 14373, 14588,
		14803, 15018, 15232, 15446, 15660, 15873, 16085, 16297, 16509, 16720, 16931, 17142, 17352, 17561, 17770,
		17979, 18187, 18394, 18601, 18808, 19014, 19220, 19425, 19630, 19834, 20038, 20241, 20444, 20646, 20848,
		21049, 21250, 21450, 21649, 21848, 22047, 22245, 22443, 22640, 22836, 23032, 23227, 23422, 23616, 23810,
		24003, 24196, 24388, 24580, 24771, 24961, 25151, 25340, 25529, 25717, 25905, 26092, 26278, 26464, 26649,
		26834, 27018, 27202, 27385, 27568, 27750, 27931, 28112, 28292, 28471, 28650, 28829, 29007, 29184, 29361,
		29537, 29712, 29887, 30062, 30236, 30409, 30582, 30754, 30925, 31096, 31266, 31436, 31605, 31774, 31942,
		32109, 32276, 32442, 32608, 32773, 32938, 33101, 33265, 33428, 33590, 33751, 33913, 34073, 34233, 34392,
		34551, 34709, 34867, 35024, 35180, 35336, 35492, 35646, 35801, 35954, 36107, 36260, 36412, 36563, 36714,
		36864, 37014, 37163, 37312, 37460, 37607, 37754, 37901, 38047, 38192, 38337, 38481, 38624, 38768, 38910,
		39052, 39194, 39335, 39475, 39615, 39754, 39893, 40032, 40169, 40307, 40443, 40580, 40715, 40850, 40985,
		41119, 41253, 41386, 41519, 41651, 41782, 41913, 42044, 42174, 42303, 42432, 42561, 42689, 42817, 42944,
		43070, 43196, 43322, 43447, 43572, 43696, 43819, 43943, 44065, 44188, 44309, 44431, 44551, 44672, 44792,
		44911, 45030, 45148, 45266, 45384, 45501, 45618, 45734, 45849, 45965
	};
	/**
	 * One-pixel offsets by face type, the 4-bit field at bit 20 of a packed cell. For layout faces
	 * 0..3 they put the point above, left of, below or right of the brick; for ring types 4..7
	 * they move it one pixel toward the inside of the board.
	 */
	private static final int dirDX[] = {
		0, -1, 0, 1, 0, 1, 0, -1
	};
	private static final int dirDY[] = {
		-1, 0, 1, 0, 1, 0, -1, 0
	};
	/**
	 * Extra shift by layer, the 3-bit field at bit 24. Ring corners get layers 0..3 and move one
	 * more pixel along their run, while layer 4, used for every other cell, adds nothing.
	 */
	private static final int cornerDX[] = {
		0, 1, 0, -1, 0
	};
	private static final int cornerDY[] = {
		1, 0, -1, 0, 0
	};
	/**
	 * Colour plan of one generateLayout call. In the one-colour styles, tiles that would get a
	 * random or remapped colour take colour mode (0..2) instead; with shiftMirrorColor, mode (then
	 * 1) is added to the colour of mirrored type-3 bricks.
	 */
	private static int mode = 0;
	private static boolean shiftMirrorColor = false;
	private static boolean oneColorPerFloor = false;
	private static boolean oneColorPerRect = false;
	/**
	 * Available-score range that scales the merge chances: at lowBound (30000) the chances are
	 * highest, and at highBound (twice the chosen table's total) they are lowest.
	 */
	private static int lowBound = 0;
	private static int highBound = 0;
	/**
	 * Bricks written for the current layout before the metal ones; also the offset of the next
	 * rectangle's output from startIndex.
	 */
	private static int placedCount = 0;
	/**
	 * Bricks written by the current rectangle, each mirror pair counting two.
	 */
	private static int writeCount = 0;
	private static int tmpCount = 0;
	/**
	 * Points of the current rectangle, charged to scoreLeft only if the rectangle wrote a brick.
	 */
	private static int pendingScore = 0;
	/**
	 * Set once the paddle brick is written in this layout; reset at the start of every
	 * generateLayout call, like warpBrickPlaced.
	 */
	private static boolean paddleBrickPlaced;
	private static boolean warpBrickPlaced;
	/**
	 * Rectangles from splitRect, packed as x << 24 | y << 16 | width << 8 | height. Leaves are
	 * even and at least 2x2 inside a 10x8 area, so at most 20 of the 32 slots are used.
	 */
	private static int candidates[];
	/**
	 * The 2x2 block being merged, in the order top-left, top-right, bottom-left, bottom-right;
	 * sumMasked reads it as an occupancy mask.
	 */
	private static int quad[];
	/**
	 * Which table stage 4 fills: true for secondaryScores and secondaryLayout, false for
	 * generatedScores and generatedLayout.
	 */
	private static boolean fillSecondary;
	private static int unusedCount = 0;
	/**
	 * Index into levelTables of the metal layout that secondaryScores belongs to. A value of -1
	 * marks it unusable, and generateLayout's difficulty-4 draw then retries.
	 */
	private static int secondaryLayout = 1;
	/**
	 * Same as secondaryLayout but for generatedScores, which stays unusable until stage 4 first
	 * fills it.
	 */
	private static int generatedLayout = -1;
	/**
	 * Points per cell for the 8 brick rows, with table row r standing for board row r + 3; used
	 * with layout 0, which has no metal bricks. In any table, a cell worth 0 gets a type-2 tile in
	 * random fill and is skipped by minPositive.
	 */
	private static int primaryScores[][] = {
		{
			1925, 1931, 1927, 1927, 1927, 1921, 1914, 1914, 1910, 1904, 1898, 1896, 1890, 1883, 1883, 1877, 
			1870, 1862, 1858, 1853
		}, {
			1896, 1892, 1901, 1907, 1916, 1916, 1918, 1923, 1925, 1932, 1932, 1934, 1942, 1945, 1951, 1953, 
			1955, 1955, 1955, 1957
		}, {
			1819, 1814, 1817, 1822, 1826, 1824, 1827, 1821, 1819, 1821, 1821, 1824, 1824, 1827, 1826, 1827, 
			1827, 1822, 1819, 1817
		}, {
			1838, 1828, 1833, 1835, 1835, 1835, 1833, 1827, 1828, 1832, 1832, 1828, 1832, 1835, 1836, 1839, 
			1841, 1838, 1833, 1835
		}, {
			1864, 1858, 1853, 1853, 1852, 1846, 1838, 1834, 1828, 1822, 1819, 1819, 1819, 1818, 1821, 1821, 
			1817, 1814, 1812, 1815
		}, {
			1814, 1903, 1901, 1900, 1896, 1896, 1891, 1891, 1887, 1889, 1893, 1894, 1904, 1911, 1921, 1928, 
			1938, 1947, 1954, 1851
		}, {
			1915, 1892, 1883, 1876, 1867, 1853, 1844, 1842, 1836, 1837, 1835, 1833, 1842, 1844, 1853, 1863, 
			1873, 1881, 1890, 1901
		}, {
			2156, 2124, 2112, 2093, 2076, 2062, 2049, 2040, 2034, 2026, 2028, 2034, 2039, 2048, 2060, 2076, 
			2093, 2108, 2121, 2136
		}
	};
	/**
	 * Starts as the table for layout 1, the first value of secondaryLayout. With gridCols 20, its
	 * zero cells (columns 9 and 10 of rows 0, 2, 4 and 6) match where layout 1 puts its metal
	 * bricks. Stage 4 overwrites it when fillSecondary is set.
	 */
	private static int secondaryScores[][] = {
		{
			2151, 1908, 1992, 2065, 2140, 2204, 2153, 1910, 1822, 0, 0, 1780, 1909, 2153, 2204, 2147, 
			2072, 1996, 1914, 2147
		}, {
			1800, 2131, 1890, 1974, 2019, 2062, 2115, 2104, 2075, 15692, 14485, 2149, 2143, 2125, 2051, 1987, 
			1934, 1846, 2073, 1752
		}, {
			1758, 1694, 1722, 1777, 1858, 1821, 1902, 1941, 1908, 0, 0, 1850, 1930, 1897, 1837, 1882, 
			1813, 1763, 1741, 1796
		}, {
			1674, 1662, 1606, 1646, 1713, 1717, 1849, 2000, 2086, 9323, 9257, 2086, 2001, 1858, 1720, 1711, 
			1643, 1604, 1661, 1664
		}, {
			1907, 1784, 1748, 1684, 1661, 1697, 1848, 1939, 2142, 0, 0, 2147, 1936, 1848, 1701, 1665, 
			1687, 1744, 1780, 1893
		}, {
			2092, 2032, 1951, 1900, 1852, 1746, 1783, 2011, 2436, 7955, 7912, 2560, 2006, 1779, 1739, 1843, 
			1891, 1939, 2017, 2064
		}, {
			2748, 2608, 2533, 2467, 2357, 2255, 2163, 2772, 3842, 0, 0, 3787, 2778, 2172, 2268, 2376, 
			2497, 2570, 2651, 2773
		}, {
			6498, 6240, 6016, 5812, 5602, 5346, 5167, 5010, 4936, 1395, 1395, 4936, 5012, 5165, 5338, 5590, 
			5794, 5995, 6210, 6425
		}
	};
	/**
	 * Allocated by generateLayout and filled only by stage 4; until then generatedLayout is -1, so
	 * difficulty 4 does not draw it.
	 */
	private static int generatedScores[][];
	// Template lists: entry count, then per entry: tile count, minimum difficulty, index of the next entry, tiles
	private static int template2x4[] = {
		6, 4, 1, 8, 564133920, 564133921, 563085314, 563085315, 4, 1, 15, 564133888, 564133889,
		564133922, 564133923, 4, 1, 22, 564133920, 564133889, 564133922, 564133891, 4, 1, 29, 563085312, 563085345,
		563085314, 563085347, 3, 1, 35, 1099956224, 564133922, 564133891, 2, 1, 1, 1099956225, 1099956227
	};
	private static int template4x2[] = {
		4, 2, 1, 6, 1101004800, 1101004865, 2, 1, 11, 1101004864, 1101004801, 4, 1, 18, 563085312,
		563085376, 563085345, 563085409, 2, 1, 1, 1101004801, 1101004865
	};
	private static int template4x4[] = {
		11, 4, 1, 8, 563085312, 563085408, 563085315, 563085411, 4, 1, 15, 563085313, 564133953,
		563085346, 564133986, 5, 1, 23, 563085312, 563085408, 1637875745, 563085315, 563085411, 4, 1, 30,
		1637875712, 1636827200, 1637875714, 1636827202, 2, 1, 35, 1636827200, 1636827138, 2, 1, 40, 1637875712,
		1637875778, 4, 1, 47, 1099956288, 1099956225, 1099956290, 1099956227, 4, 1, 54, 1101004800, 1101004865,
		1101004802, 1101004867, 4, 1, 61, 1101004800, 1101004864, 1101004802, 1101004866, 4, 1, 68, 1101004800,
		564133984, 564133891, 1101004867, 4, 1, 1, 564133888, 1101004864, 1101004803, 564133987
	};
	/**
	 * Entries with minimum difficulty 2 or 3 are passed over while DCWall.difficulty is lower, so
	 * easier games draw from fewer templates.
	 */
	private static int template6x6[] = {
		26, 4, 1, 8, 1637875776, 1637875714, 1637875842, 1637875780, 5, 1, 16, 1637875712,
		1637875840, 1637875778, 1637875716, 1637875844, 7, 1, 26, 1099956288, 1099956225, 1099956353, 1637875778,
		1099956228, 1099956356, 1099956293, 7, 1, 36, 1636827200, 1099956225, 1099956353, 1101004804, 1101004932,
		564133893, 564134053, 16, 1, 55, 1101004800, 1101004864, 1101004928, 564133889, 564134049, 564133890,
		564134050, 564133891, 564133955, 564134051, 564133892, 564133956, 564134052, 1101004805, 564133957,
		564134053, 10, 1, 68, 1101004832, 1101004896, 564133921, 564134017, 1099956227, 1099956355, 563085348,
		563085444, 563085349, 563085445, 8, 1, 79, 1101004800, 1101004864, 1637875840, 564133889, 564133890,
		564133891, 1637875716, 1101004933, 18, 1, 100, 564133889, 564133921, 564133953, 564133985, 564134017,
		564134049, 564133891, 564133923, 564133955, 564133987, 564134019, 564134051, 563085317, 563085349,
		563085381, 563085413, 563085445, 563085477, 12, 1, 115, 564133888, 563085408, 564133921, 563085441,
		564133954, 563085474, 563085315, 564133987, 563085348, 564134020, 563085381, 564134053, 8, 2, 126,
		1110443008, 1110443072, 1637875840, 573572097, 573572098, 573572099, 1637875716, 1101004933, 18, 2, 147,
		573572128, 573572192, 573572256, 573572129, 573572193, 573572257, 573572130, 573572194, 573572258,
		573572131, 573572195, 573572259, 573572132, 573572196, 573572260, 573572133, 573572197, 573572261, 18, 2,
		168, 564133920, 573572192, 564134048, 573572129, 564133985, 573572257, 564133922, 573572194, 564134050,
		573572131, 564133987, 573572259, 564133924, 573572196, 564134052, 573572133, 564133989, 573572261, 12, 2,
		183, 573572160, 564134048, 573572129, 564134017, 573572098, 564133986, 564133955, 573572259, 564133924,
		573572228, 564133893, 573572197, 7, 2, 193, 1110443072, 1110443009, 1110443137, 1637875778, 1110443012,
		1110443140, 1110443077, 8, 2, 204, 1110443008, 1110443136, 1101004865, 1647313922, 1647314050, 1101004868,
		1110443013, 1110443141, 16, 2, 223, 1110443008, 1110443072, 1110443136, 573572097, 573572257, 573572098,
		573572258, 573572099, 573572163, 573572259, 573572100, 573572164, 573572260, 1110443013, 573572165,
		573572261, 10, 3, 236, 1119882272, 1119882336, 573572129, 573572225, 1119882243, 1119882371, 573572132,
		573572228, 573572133, 573572229, 8, 3, 247, 1119882240, 1119882304, 1656753280, 583011329, 583011330,
		583011331, 1656753156, 1119882373, 8, 3, 258, 1110443008, 1110443072, 1656753280, 573572097, 573572098,
		573572099, 1656753156, 1110443141, 18, 3, 279, 564133889, 564133921, 564133953, 564133985, 564134017,
		564134049, 564133891, 573572131, 564133955, 573572195, 564134019, 573572259, 583011333, 564133925,
		583011397, 564133989, 583011461, 564134053, 18, 3, 300, 573572096, 573572128, 573572160, 573572192,
		573572224, 573572256, 583011330, 583011362, 583011394, 583011426, 583011458, 583011490, 573572100,
		573572132, 573572164, 573572196, 573572228, 573572260, 18, 3, 321, 583011329, 583011361, 583011393,
		583011425, 583011457, 583011489, 573572099, 573572131, 573572163, 573572195, 573572227, 573572259,
		583011333, 583011365, 583011397, 583011429, 583011461, 583011493, 18, 3, 342, 583011328, 583011392,
		583011456, 583011329, 583011393, 583011457, 583011330, 583011394, 583011458, 583011331, 583011395,
		583011459, 583011332, 583011396, 583011460, 583011333, 583011397, 583011461, 12, 3, 357, 573572096,
		583011424, 573572129, 583011457, 573572162, 583011490, 583011331, 573572195, 583011364, 573572228,
		583011397, 573572261, 7, 3, 367, 1110443072, 1110443009, 1110443137, 1656753218, 1110443012, 1110443140,
		1110443077, 16, 3, 1, 1119882240, 1119882304, 1119882368, 583011329, 583011489, 583011330, 583011490,
		583011331, 583011395, 583011491, 583011332, 583011396, 583011492, 1119882245, 583011397, 583011493
	};
	private static int template6x2[] = {
		4, 2, 1, 6, 1637875712, 1637875840, 6, 1, 15, 563085344, 563085408, 563085472, 563085313,
		563085377, 563085441, 3, 1, 21, 1099956288, 1099956225, 1099956353, 3, 1, 1, 1099956224, 1099956352,
		1099956289
	};
	private static int template4x6[] = {
		19, 12, 1, 16, 564133888, 564133984, 564133889, 564133985, 564133890, 564133986,
		564133891, 564133987, 564133892, 564133988, 564133893, 564133989, 6, 1, 25, 1101004800, 1101004801,
		1101004802, 1101004803, 1101004804, 1101004805, 6, 1, 34, 1101004800, 1101004801, 1101004865, 1101004804,
		1101004868, 1101004805, 6, 1, 43, 1101004864, 1101004801, 1101004865, 1101004804, 1101004868, 1101004869, 6,
		1, 52, 1101004864, 1101004865, 1101004866, 1101004867, 1101004868, 1101004869, 3, 1, 58, 1637875712,
		1637875714, 1637875716, 3, 1, 64, 1637875776, 1637875778, 1637875780, 12, 2, 79, 564133888, 573572192,
		573572097, 564133985, 564133890, 573572194, 573572099, 564133987, 564133892, 573572196, 573572101,
		564133989, 6, 2, 88, 1101004800, 1101004801, 1110443010, 1110443011, 1101004804, 1101004805, 6, 2, 97,
		1101004864, 1101004865, 1110443074, 1110443075, 1101004868, 1101004869, 6, 2, 106, 1101004800, 1110443009,
		1110443073, 1110443012, 1110443076, 1101004805, 6, 2, 115, 1101004864, 1110443009, 1110443073, 1110443012,
		1110443076, 1101004869, 3, 2, 121, 1647313920, 1637875714, 1647313924, 3, 2, 127, 1647313984, 1637875778,
		1647313988, 12, 3, 142, 564133888, 583011424, 583011329, 564133985, 564133890, 583011426, 583011331,
		564133987, 564133892, 583011428, 583011333, 564133989, 6, 3, 151, 1101004800, 1110443009, 1119882242,
		1119882243, 1110443012, 1101004805, 6, 3, 160, 1101004864, 1110443073, 1119882306, 1119882307, 1110443076,
		1101004869, 3, 3, 166, 1656753152, 1637875714, 1656753156, 3, 3, 1, 1656753216, 1637875778, 1656753220
	};
	private static int template4x8[] = {
		19, 16, 1, 20, 564133888, 564133984, 564133889, 564133985, 564133890, 564133986,
		564133891, 564133987, 564133892, 564133988, 564133893, 564133989, 564133894, 564133990, 564133895,
		564133991, 8, 1, 31, 1101004800, 1101004801, 1101004802, 1101004803, 1101004804, 1101004805, 1101004806,
		1101004807, 8, 1, 42, 1101004800, 1101004801, 1101004802, 1101004866, 1101004805, 1101004869, 1101004806,
		1101004807, 8, 1, 53, 1101004864, 1101004865, 1101004802, 1101004866, 1101004805, 1101004869, 1101004870,
		1101004871, 8, 1, 64, 1101004864, 1101004865, 1101004866, 1101004867, 1101004868, 1101004869, 1101004870,
		1101004871, 4, 1, 71, 1637875712, 1637875714, 1637875716, 1637875718, 4, 1, 78, 1637875776, 1637875778,
		1637875780, 1637875782, 16, 2, 97, 564133888, 573572192, 573572097, 564133985, 564133890, 573572194,
		573572099, 564133987, 564133892, 573572196, 573572101, 564133989, 564133894, 573572198, 573572103,
		564133991, 8, 2, 108, 1101004800, 1101004801, 1101004802, 1110443011, 1110443012, 1101004805, 1101004806,
		1101004807, 8, 2, 119, 1101004864, 1101004865, 1101004866, 1110443075, 1110443076, 1101004869, 1101004870,
		1101004871, 8, 2, 130, 1101004800, 1101004801, 1110443010, 1110443074, 1110443013, 1110443077, 1101004806,
		1101004807, 8, 2, 141, 1101004864, 1101004865, 1110443010, 1110443074, 1110443013, 1110443077, 1101004870,
		1101004871, 4, 2, 148, 1647313920, 1637875714, 1637875716, 1647313926, 4, 2, 155, 1647313984, 1637875778,
		1637875780, 1647313990, 16, 3, 174, 564133888, 583011424, 583011329, 564133985, 564133890, 583011426,
		583011331, 564133987, 564133892, 583011428, 583011333, 564133989, 564133894, 583011430, 583011335,
		564133991, 8, 3, 185, 1101004800, 1101004801, 1110443010, 1119882243, 1119882244, 1110443013, 1101004806,
		1101004807, 8, 3, 196, 1101004864, 1101004865, 1110443074, 1119882307, 1119882308, 1110443077, 1101004870,
		1101004871, 4, 3, 203, 1656753152, 1637875714, 1637875716, 1656753158, 4, 3, 1, 1656753216, 1637875778,
		1637875780, 1656753222
	};
	/**
	 * Colour strategy for template colours 0, 1 and 2, drawn again for each chosen template and
	 * passed to chooseVariant.
	 */
	private static int choiceA;
	private static int choiceB;
	private static int choiceC;
	/**
	 * Flipped on every template tile of the matching colour and kept across calls, so strategy 1
	 * alternates between shifted and unshifted colours.
	 */
	private static boolean toggleA;
	private static boolean toggleB;
	private static boolean toggleC;
	/**
	 * Step of advanceStage: 0 waits, 1 picks a layout and builds the segments, 2 runs the ray
	 * sweeps, 3 rates one cell per call, 4 converts and stores the scores, 5 is finished. Stage 5
	 * has no case, so it stays there until other code sets stage.
	 */
	public static int stage = 0;
	/**
	 * Stage-2 bookkeeping: cells[rangeStart..rangeEnd) are this sweep's sources,
	 * cells[rangeEnd..sortedEnd) are the segments reached so far, and cursor is the next segment
	 * to test. sortedEnd never passes cursor.
	 */
	private static int sortedEnd = 0;
	/**
	 * Completed sweeps; stage 2 ends once two are done.
	 */
	private static int passCount = 0;
	private static int cursor = 0;
	private static int rangeStart;
	private static int rangeEnd;
	/**
	 * Stage-3 position: the table row and column of the next cell to rate.
	 */
	private static int rowIndex = 0;
	private static int colIndex = 0;
	/**
	 * Extra results of evaluateMove, valid only when it returned true: deltaScore is the weighted
	 * angle spanned and avgScore the mean angle.
	 */
	private static int deltaScore;
	private static int avgScore;
	/**
	 * Ring cells plus four faces for each metal brick of bestLayout.
	 */
	private static int totalCount;
	/**
	 * Pixel corners of the cell rated in stage 3, stored as x,y pairs: (x,y), (x,y+H), (x+W,y+H)
	 * and (x+W,y) at indexes 0, 2, 4 and 6.
	 */
	private static int corners[];
	/**
	 * Indexed [yi][xi] by where the rated cell lies against a source on each axis: 2 when its
	 * coordinate is smaller, 1 when equal, 0 when larger. The pair names the two corners that
	 * bound the cell as seen from that source. For a cell in the same column with smaller y,
	 * [2][1] gives corners 2 and 4, the edge at y+H that faces the source.
	 */
	private static int neighborOffsets[][][] = {
		{
			{
				2, 6
			}, {
				0, 6
			}, {
				0, 4
			}
		}, {
			{
				0, 2
			}, {
				0, 0
			}, {
				6, 4
			}
		}, {
			{
				0, 4
			}, {
				2, 4
			}, {
				2, 6
			}
		}
	};
	/**
	 * Packed segments (see packTile): the ring first, then four faces per metal brick. Stage 2
	 * reorders them. The 200 extra slots fit 50 metal bricks.
	 */
	private static int cells[] = new int[ringSize + 200];
	/**
	 * Weight of each segment, indexed by its 10-bit original index rather than its position, so
	 * the weight stays attached when stage 2 swaps segments.
	 */
	private static int cellWeights[] = new int[ringSize + 200];
	/**
	 * Stage 3 stores the mean weighted span in the low 16 bits and the mean angle in the high 16
	 * bits; stage 4 replaces both with the final score.
	 */
	private static int cellScores[][];
	private static int levelTables[][];
	/**
	 * Metal layouts. Each holds the brick count, a low and a high performance bound, a spare 0,
	 * then count triples of shape, column and board row, with columns set around gridCols / 2.
	 * Layout 1 holds its 8 bricks in triples at indexes 4..27. currentLayout starts as layout 0,
	 * which has no bricks.
	 */
	private static int currentLayout[] = (levelTables = (new int[][] {
		{
			0, 20000, 60000, 0
		}, {
			8, 30000, 80000, 0, 1, 0 + gridCols / 2 - 1, 3, 1, 0 + gridCols / 2, 3, 
			1, 0 + gridCols / 2 - 1, 5, 1, 0 + gridCols / 2, 5, 1, 0 + gridCols / 2 - 1, 7, 1, 
			0 + gridCols / 2, 7, 1, 0 + gridCols / 2 - 1, 9, 1, 0 + gridCols / 2, 9
		}, {
			16, 40000, 90000, 0, 1, (0 + gridCols / 2) - 8, 5, 1, (0 + gridCols / 2) - 3, 5, 
			1, 0 + gridCols / 2 + 2, 5, 1, 0 + gridCols / 2 + 7, 5, 1, (0 + gridCols / 2) - 8, 6, 
			1, (0 + gridCols / 2) - 3, 6, 1, 0 + gridCols / 2 + 2, 6, 1, 0 + gridCols / 2 + 7, 6, 
			1, (0 + gridCols / 2) - 8, 7, 1, (0 + gridCols / 2) - 3, 7, 1, 0 + gridCols / 2 + 2, 7, 
			1, 0 + gridCols / 2 + 7, 7, 1, (0 + gridCols / 2) - 8, 8, 1, (0 + gridCols / 2) - 3, 8, 
			1, 0 + gridCols / 2 + 2, 8, 1, 0 + gridCols / 2 + 7, 8
		}, {
			12, 50000, 110000, 0, 1, (0 + gridCols / 2) - 3, 6, 1, (0 + gridCols / 2) - 2, 6, 
			1, (0 + gridCols / 2) - 1, 6, 1, 0 + gridCols / 2, 6, 1, 0 + gridCols / 2 + 1, 6, 
			1, 0 + gridCols / 2 + 2, 6, 1, (0 + gridCols / 2) - 3, 7, 1, (0 + gridCols / 2) - 2, 7, 
			1, (0 + gridCols / 2) - 1, 7, 1, 0 + gridCols / 2, 7, 1, 0 + gridCols / 2 + 1, 7, 
			1, 0 + gridCols / 2 + 2, 7
		}, {
			12, 60000, 120000, 0, 1, (0 + gridCols / 2) - 1, 4, 1, 0 + gridCols / 2, 4, 1, 
			(0 + gridCols / 2) - 4, 6, 1, (0 + gridCols / 2) - 3, 6, 1, 0 + gridCols / 2 + 2, 6, 1, 
			0 + gridCols / 2 + 3, 6, 1, (0 + gridCols / 2) - 4, 7, 1, (0 + gridCols / 2) - 3, 7, 1, 
			0 + gridCols / 2 + 2, 7, 1, 0 + gridCols / 2 + 3, 7, 1, (0 + gridCols / 2) - 1, 9, 1, 
			0 + gridCols / 2, 9
		}, {
			18, 80000, 150000, 0, 1, (0 + gridCols / 2) - 4, 4, 1, (0 + gridCols / 2) - 3, 4, 
			1, 0 + gridCols / 2 + 2, 4, 1, 0 + gridCols / 2 + 3, 4, 1, (0 + gridCols / 2) - 8, 5, 
			1, 0 + gridCols / 2 + 7, 5, 1, (0 + gridCols / 2) - 1, 5, 1, 0 + gridCols / 2, 5, 
			1, (0 + gridCols / 2) - 8, 6, 1, 0 + gridCols / 2 + 7, 6, 1, (0 + gridCols / 2) - 1, 7, 
			1, 0 + gridCols / 2, 7, 1, (0 + gridCols / 2) - 8, 7, 1, 0 + gridCols / 2 + 7, 7, 
			1, (0 + gridCols / 2) - 4, 9, 1, (0 + gridCols / 2) - 3, 9, 1, 0 + gridCols / 2 + 2, 9, 
			1, 0 + gridCols / 2 + 3, 9
		}, {
			20, 100000, 200000, 0, 1, (0 + gridCols / 2) - 5, 4, 1, (0 + gridCols / 2) - 4, 4, 
			1, 0 + gridCols / 2 + 3, 4, 1, 0 + gridCols / 2 + 4, 4, 1, (0 + gridCols / 2) - 3, 5, 
			1, (0 + gridCols / 2) - 2, 5, 1, 0 + gridCols / 2 + 1, 5, 1, 0 + gridCols / 2 + 2, 5, 
			1, (0 + gridCols / 2) - 1, 6, 1, 0 + gridCols / 2, 6, 1, (0 + gridCols / 2) - 1, 7, 
			1, 0 + gridCols / 2, 7, 1, (0 + gridCols / 2) - 3, 8, 1, (0 + gridCols / 2) - 2, 8, 
			1, 0 + gridCols / 2 + 1, 8, 1, 0 + gridCols / 2 + 2, 8, 1, (0 + gridCols / 2) - 5, 9, 
			1, (0 + gridCols / 2) - 4, 9, 1, 0 + gridCols / 2 + 3, 9, 1, 0 + gridCols / 2 + 4, 9
		}, {
			12, 150000, 300000, 0, 1, (0 + gridCols / 2) - 8, 9, 1, (0 + gridCols / 2) - 7, 9, 
			1, (0 + gridCols / 2) - 6, 9, 1, (0 + gridCols / 2) - 5, 9, 1, (0 + gridCols / 2) - 2, 9, 
			1, (0 + gridCols / 2) - 1, 9, 1, 0 + gridCols / 2, 9, 1, 0 + gridCols / 2 + 1, 9, 
			1, 0 + gridCols / 2 + 4, 9, 1, 0 + gridCols / 2 + 5, 9, 1, 0 + gridCols / 2 + 6, 9, 
			1, 0 + gridCols / 2 + 7, 9
		}
	}))[0];
	/**
	 * Layout index chosen in stage 1 and recorded by stage 4 as secondaryLayout or
	 * generatedLayout.
	 */
	private static int chosenIndex = 0;
	/**
	 * Layout under evaluation. Once it is set, each advanceStage step in stages 1..4 first
	 * rebuilds floor 11 from its metal bricks, so the ray traces see them.
	 */
	private static int bestLayout[] = null;
	/**
	 * Pairs of (distance of a layout's mid bound from performance, layout index) for layouts 1
	 * onward, sorted by distance in stage 1.
	 */
	private static int sortPairs[];
	
	
	/**
	 * Starts a sampling window. sampleCount starts at 1, not 0, so updatePerformance can divide by
	 * it even when no sample was counted.
	 */
	public static void resetScore()
	{
		scoreSum = 0;
		sampleCount = 1;
	}
	
	/**
	 * Counts a sample with no points, which lowers the average that updatePerformance takes.
	 */
	public static void countSample()
	{
		sampleCount++;
	}
	
	/**
	 * Adds the points a brick of this shape and type is worth in the chosen table (0 primary, 1
	 * secondary, 2 generated); any other index adds nothing. Example: shape 2, type 4 at board row
	 * 5 reads table row 2 and adds twice the smaller positive score of its two cells.
	 */
	public static void addScore(int tableIndex, int shape, int type, int column, int row)
	{
		int table[][] = null;
		if(tableIndex == 0)
			table = primaryScores;
		else
		if(tableIndex == 1)
			table = secondaryScores;
		else
		if(tableIndex == 2)
			table = generatedScores;
		else
			return;
		// row - 3 turns a board row into a table row, since generateLayout places table row 0 at
		// board row 3.
		scoreSum += regionWeight(table, shape, type, 0, 0, column, row - 3);
	}
	
	/**
	 * Folds the average of the sampling window into performance as a running mean. For difficulty
	 * 1..4 the sample is first clamped to 50%..150% of the current estimate. For any other
	 * difficulty both bounds stay 0, so the sample counts as 0.
	 */
	public static void updatePerformance()
	{
		updateCount++;
		int perfMin = 0;
		int perfMax = 0;
		switch(DCWall.difficulty)
		{
		default:
			break;

		case 1:
		case 2:
		case 3:
		case 4:
			perfMin = 50 * performance / 100;
			perfMax = 150 * performance / 100;
			break;
		}
		// Relies on resetScore having set sampleCount to at least 1.
		int score = scoreSum / sampleCount;
		if(score <= perfMin)
			score = perfMin;
		else
		if(score >= perfMax)
			score = perfMax;
		// Example: performance 30000, updateCount now 1, and an average of 60000 clamped to 45000
		// give (30000 * 1 + 45000) / 2 = 37500. Later updates move the estimate less as
		// updateCount grows.
		performance = (performance * updateCount + score) / (updateCount + 1);
		performance = Math.max(30000, Math.min(3000000, performance));
	}
	
	/**
	 * Maps performance linearly from the difficulty's score range onto its target range, then
	 * clamps the result. Example at difficulty 2 with performance 60000: 20000 * 20000 / 40000 +
	 * 40000 = 50000.
	 */
	public static int getDifficulty()
	{
		int minScore = 0;
		int maxScore = 0;
		int minDiff = 0;
		int maxDiff = 0;
		switch(DCWall.difficulty)
		{
		case 1:
			minScore = 30000;
			maxScore = 60000;
			minDiff = 30000;
			maxDiff = 45000;
			break;

		case 2:
			minScore = 40000;
			maxScore = 80000;
			minDiff = 40000;
			maxDiff = 60000;
			break;

		case 3:
			minScore = 50000;
			maxScore = 100000;
			minDiff = 50000;
			maxDiff = 100000;
			break;

		case 4:
			minScore = 80000;
			maxScore = 320000;
			minDiff = 80000;
			maxDiff = 3000000;
			break;
		}
		// in long: the product passes the int range at higher performances
		int result = (int) ((long) (maxDiff - minDiff) * (performance - minScore) / (maxScore - minScore)) + minDiff;
		result = Math.max(minDiff, Math.min(maxDiff, result));
		return result;
	}
			
	/**
	 * Fills one floor and returns how many bricks it wrote from startIndex on. boardId selects the
	 * floor record, availableScore is the point budget for breakable bricks, and withWarp requests
	 * a warp brick after the paddle brick.
	 */
	public static int generateLayout(int boardId, int startIndex, int availableScore, boolean withWarp)
	{
		// First call only: sizes the arrays from gridCols. sortPairs gets one pair per layout
		// except layout 0.
		if(initPending)
        {
            candidates = new int[32];
            quad = new int[4];
            cellScores = new int[8][gridCols];
            corners = new int[8];
            sortPairs = new int[2 * (levelTables.length - 1)];
            generatedScores = new int[8][gridCols];
            initPending = false;
        }
        int scoreTable[][] = null;
        paddleBrickPlaced = false;
        warpBrickPlaced = false;
        // Splits a 10-column, 8-row area. Only this area is generated; each brick is also written
        // mirrored across gridCols.
        int rectCount = splitRect(0, 0, 0, 10, 8, 10);
        // Shuffles the rectangles, so the last two, where a missing paddle or warp brick is
        // forced, land in different places each time.
        for(int i = 0; i < rectCount; i++)
        {
        	int j = i + Math.abs(GameState.random.nextInt()) % (rectCount - i);
        	int temp = candidates[i];
        	candidates[i] = candidates[j];
        	candidates[j] = temp;
        }
        
        int tableIndex = 0;
        int layoutIndex = -1;
        if(DCWall.difficulty == 4)
        {
        	// retry until the picked score table has a usable layout
        	while(layoutIndex == -1)
        	{
        		// Redraws while the picked table's layout index is -1. Case 0 always yields layout
        		// 0, so the loop ends.
        		switch(Math.abs(GameState.random.nextInt()) % 3)
        		{
        		default:
        			break;

        		case 0:
        			tableIndex = 0;
        			layoutIndex = 0;
        			scoreTable = primaryScores;
        			break;

        		case 1:
        			tableIndex = 1;
        			layoutIndex = secondaryLayout;
        			scoreTable = secondaryScores;
        			break;

        		case 2:
        			tableIndex = 2;
        			layoutIndex = generatedLayout;
        			scoreTable = generatedScores;
        			break;
        		}
        	}
        	currentLayout = levelTables[layoutIndex];
        } else
        {
        	currentLayout = levelTables[0];
        	scoreTable = primaryScores;
        }
        
        // Bounds for mergeChance below: lowBound is fixed at 30000 and highBound is twice the
        // chosen table's total.
        lowBound = 30000;
        int tableSum = 0;
        for(int y = 0; y < 8; y++)
        {
       	 for(int x = 0; x < gridCols; x++)
       		 tableSum += scoreTable[y][x];    
        }
        highBound = (4 * tableSum) / 2;
        mode = 0;
        shiftMirrorColor = false;
        oneColorPerFloor = false;
        oneColorPerRect = false;
        // Style roll: 0..14 shifts mirrored colours by 1, 15..24 gives the floor one random
        // colour, 25..44 draws a colour per rectangle, and 45..99 leaves colours free.
        int styleRoll = Math.abs(GameState.random.nextInt()) % 100;
        if(styleRoll < 15)
        {
        	shiftMirrorColor = true;
        	mode = 1;
        } else
        if(styleRoll < 25)
        {
        	oneColorPerFloor = true;
        	mode = Math.abs(GameState.random.nextInt()) % 3;
        } else
        if(styleRoll < 45)
        {
            oneColorPerRect = true;
        }
        int metalCount = 0;
        // Generated area in cells, half of gridCols * 8. Example: gridCols 20 gives 80 cells, and
        // an availableScore of 80000 then gives 1000 points per cell.
        int remainingArea = (gridCols << 3) / 2;
        int scorePerCell = availableScore / remainingArea;
        int scoreLeft = availableScore;
        placedCount = 0;
        for(int index = 0; index < rectCount; index++)
        {
            int rectWidth = getSecondByte(candidates[index]);
            int rectHeight = candidates[index] & 0xff;
            // Example: a 4x2 rectangle at 1000 points per cell gets minScore 8000 and maxScore
            // 8000 + 800 + 1 = 8801, so target falls within 8000..8800.
            int minScore = Math.max(0, rectWidth * rectHeight * scorePerCell);
            int maxScore = minScore + minScore * 10 / 100 + 1;
            // Once the budget is spent and the required special bricks are placed, the remaining
            // rectangles stay empty; their area still reduces remainingArea.
            boolean exhausted = scoreLeft <= 0 && paddleBrickPlaced && (!withWarp || warpBrickPlaced);
            if(!exhausted)
            {
                if(oneColorPerRect)
                    mode = Math.abs(GameState.random.nextInt()) % 3;
                // This rectangle's output starts right after the bricks written for earlier
                // rectangles.
                int writeBase = startIndex + placedCount;
                int rectX = candidates[index] >>> 24;
                int rectY = candidates[index] >> 16 & 0xff;
                int target = minScore + Math.abs(GameState.random.nextInt()) % (maxScore - minScore);
                int specialCount = 0;
                int weight = 0;
                writeCount = 0;
                tmpCount = 0;
                pendingScore = 0;
                // Clears all 64 cells, not just this rectangle's, because the stride changes from
                // one rectangle to the next.
                for(int y = 0; y < scratch.length; y++)
                	scratch[y] = 0;
                
                // Every splitRect leaf is at least 2x2, so this test holds for them. weight is the
                // rectangle's total table points.
                if(rectWidth >= 2 && rectHeight >= 2)
                {
                	for(int row = 0; row < rectHeight; row++)
                		for(int col = 0; col < rectWidth; col++)
                			weight += scoreTable[row + rectY][col + rectX];
                	// A rectangle whose cells all score 0 is left empty and charges nothing.
                	if(weight != 0)
                	{
                		// band measures target against the rectangle's weight. Example: target
                		// 8400 and weight 8000 give band 2, with limits 50 and 100: rolls 0..50
                		// give level 3, rolls 51..99 give level 4, and none give level 5.
                		int band = Math.min(target * 2 / weight, 7);
                		int level3Limit = probTable[band * 2];
                		int level4Limit = probTable[band * 2 + 1];
                		// Percent chance that a cell gets a tile; for example 8400 * 100 / 8000 =
                		// 105 is capped at 100.
                		int fillChance = Math.min(target * 100 / weight, 100);
                		boolean fillRandomly = true;
                		int filledScore = 0;
                		int currentTemplate[] = null;
                		if(rectWidth == 2 && rectHeight == 4)
                			currentTemplate = template2x4;
                		else
                		if(rectWidth == 4 && rectHeight == 2)
                			currentTemplate = template4x2;
                		else
                		if(rectWidth == 4 && rectHeight == 4)
                			currentTemplate = template4x4;
                		else
                		if(rectWidth == 4 && rectHeight == 6)
                			currentTemplate = template4x6;
                		else
                		if(rectWidth == 6 && rectHeight == 2)
                			currentTemplate = template6x2;
                		else
                		if(rectWidth == 6 && rectHeight == 6)
                			currentTemplate = template6x6;
                		else
                		if(rectWidth == 4 && rectHeight == 8)
                			currentTemplate = template4x8;

                		// Template path: never taken at difficulty 4, taken on rolls 0..40 (41 of
                		// 100), and only for sizes that have a template list.
                		if(DCWall.difficulty != 4 && Math.abs(GameState.random.nextInt()) % 100 <= 40 && currentTemplate != null)
                		{
                			int chosen = -1;
                			int entry = 1;
                			// Follows a random number of links, so the search starts at a random
                			// entry.
                			for(int skip = Math.abs(GameState.random.nextInt()) % currentTemplate[0]; skip > 0; skip--)
                				entry = currentTemplate[entry + 2];
                			// Visits each entry at most once and accepts the first one allowed at
                			// this difficulty whose summed worth falls within minScore..maxScore.
                			for(int tries = 0; tries < currentTemplate[0]; tries++)
                			{
                				if(DCWall.difficulty >= currentTemplate[entry + 1])
                				{
                					int templateScore = 0;
                					for(int t = 0; t < currentTemplate[entry]; t++)
                					{
                						int tile = currentTemplate[entry + 3 + t];
                						// Tile coordinates are relative to the rectangle, so the
                						// table is read at rectX, rectY plus the tile offset.
                						templateScore += regionWeight(scoreTable, GameState.brickShape(tile), GameState.brickType(tile), rectX, rectY, GameState.brickX(tile), GameState.brickY(tile));
                					}
                					if(templateScore >= minScore && templateScore <= maxScore)
                					{
                						filledScore = templateScore;
                						chosen = entry;
                						break;
                					}
                				}
                				entry = currentTemplate[entry + 2];
                			}
                			// When no entry fits, chosen stays -1 and the rectangle falls back to
                			// random fill.
                			if(chosen != -1)
                			{
                				fillRandomly = false;
                				// shift is shared by all colours of this template, while each
                				// colour gets its own strategy.
                				int shift = Math.abs(GameState.random.nextInt()) % 3;
                				choiceA = Math.abs(GameState.random.nextInt()) % 3;
                				choiceB = Math.abs(GameState.random.nextInt()) % 3;
                				choiceC = Math.abs(GameState.random.nextInt()) % 3;
                				for(int t = 0; t < currentTemplate[chosen]; t++)
                				{
                					int tile = currentTemplate[chosen + 3 + t];
                					int shape = GameState.brickShape(tile);
                					int tileX = GameState.brickX(tile);
                					int tileY = GameState.brickY(tile);
                					// Board position: rectangle origin plus tile offset, with rows
                					// moved down by 3 because table row 0 is board row 3.
                					int placed = GameState.withY(GameState.withX(tile, rectX + 0 + tileX), rectY + 3 + tileY);
                					// A 2x2 template brick counts as special: the paddle or warp
                					// brick can be placed on it, and it stops the forced placement
                					// below.
                					if(shape == 3)
                						specialCount++;
                					int variant = GameState.brickColor(placed);
                					// Free colours are remapped separately for each source colour;
                					// in the one-colour styles every tile takes mode.
                					if(!oneColorPerFloor && !oneColorPerRect)
                					{
                						switch(variant)
                						{
                						default:
                							break;

                						case 0:
                							toggleA = !toggleA;
                							variant = chooseVariant(choiceA, 0, toggleA, shift);
                							break;

                						case 1:
                							toggleB = !toggleB;
                							variant = chooseVariant(choiceB, 1, toggleB, shift);
                							break;

                						case 2:
                							toggleC = !toggleC;
                							variant = chooseVariant(choiceC, 2, toggleC, shift);
                							break;
                						}
                					} else
                						variant = mode;
                					// Stored at the tile's top-left cell, the same convention that
                					// setCellTile uses.
                					scratch[rectWidth * tileY + tileX] = GameState.withColor(placed, variant);
                				}
                			}
                		}
                		// Random fill tries each cell once, top to bottom and left to right. A
                		// cell gets a tile only while the total is under target, only if the tile
                		// keeps the total below maxScore, and only with probability fillChance.
                		if(fillRandomly)
                		{
                			for(int row = 0; row < rectHeight; row++)
                				for(int col = 0; col < rectWidth; col++)
                				{
                					int cellScore = scoreTable[rectY + row][rectX + col];
                					// A cell worth 0 gets a type-2 placeholder. The placeholder
                					// blocks merges in its block but is never written to bricks.
                					if(cellScore == 0)
                						scratch[rectWidth * row + col] = GameState.makeTile(1, 2, 5, 0, 0, rectX + 0 + col, rectY + 3 + row);
                					else
                					if(filledScore < target && filledScore + cellScore < maxScore && Math.abs(GameState.random.nextInt()) % 100 <= fillChance)
                					{
                						int level;
                						int variant;
                						int factor;
                						int percent = Math.abs(GameState.random.nextInt()) % 100;
                						// Difficulty 1 keeps every random tile at level 3, and
                						// difficulty 2 stops at level 4.
                						if(percent > level3Limit && DCWall.difficulty != 1)
                						{
                							if(percent > level4Limit && DCWall.difficulty != 2)
                							{
                								level = 5;
                								variant = 4;
                								factor = 4;
                							} else
                							{
                								level = 4;
                								variant = 3;
                								factor = 2;
                							}
                						} else
                						{
                							level = 3;
                							variant = !oneColorPerFloor && !oneColorPerRect ? Math.abs(GameState.random.nextInt()) % 3 : mode;
                							factor = 1;
                						}
                						scratch[rectWidth * row + col] = GameState.makeTile(1, level, variant, 0, 0, rectX + 0 + col, rectY + 3 + row);
                						// Factors 1, 2 and 4 match the type multipliers that
                						// regionWeight uses for levels 3, 4 and 5.
                						filledScore += factor * cellScore;
                					}
                				}
                			// Both chances fall linearly from 50 at lowBound; mergeChance reaches
                			// 0 and pairChance 25 at highBound. Example: bounds 30000 and 230000
                			// with 130000 available give mergeChance 25 and pairChance 38, since
                			// -12.5 truncates to -12.
                			int mergeChance = (-50 * (availableScore - lowBound)) / (highBound - lowBound) + 50;
                			int pairChance = (-50 * (availableScore - lowBound)) / (2 * (highBound - lowBound)) + 50;
                			// walk the rectangle in 2x2 blocks and merge single tiles into bigger ones
                			int top = 0;
                			int bottom = 1;
                			// Rectangle heights are even, so bottom stays inside the rectangle.
                			while(top < rectHeight)
                			{
                				for(int x = 0; x < rectWidth; x += 2)
                				{
                					quad[0] = scratch[rectWidth * top + x];
                					quad[1] = scratch[rectWidth * top + x + 1];
                					quad[2] = scratch[rectWidth * bottom + x];
                					quad[3] = scratch[rectWidth * bottom + x + 1];
                					if(quad[0] + quad[1] + quad[2] + quad[3] == 0)
                						continue;
                					// A row is blocked when it holds a type-2 placeholder; blocked
                					// rows are never merged.
                					boolean topBlocked = GameState.brickType(quad[0]) == 2 || GameState.brickType(quad[1]) == 2;
                					boolean bottomBlocked = GameState.brickType(quad[2]) == 2 || GameState.brickType(quad[3]) == 2;
                					boolean anyBlocked = topBlocked || bottomBlocked;
                					// Nothing can merge when both rows are blocked or when the
                					// only non-empty row is blocked.
                					if((topBlocked && bottomBlocked) || (topBlocked && quad[2] + quad[3] == 0) || (bottomBlocked && quad[0] + quad[1] == 0))
                						continue;
                					// With mergeChance 25 and pairChance 38, an unblocked block
                					// merges its rows on rolls 0..25, becomes one 2x2 brick on
                					// 26..63 and stays as it is on 64..99. A blocked block merges
                					// rows on 0..63.
                					int roll = Math.abs(GameState.random.nextInt()) % 100;
                					if(roll > mergeChance && (!anyBlocked || roll > mergeChance + pairChance))
                					{
                						if(!anyBlocked && roll <= mergeChance + pairChance)
                						{
                							boolean alt = Math.abs(GameState.random.nextInt()) % 2 == 1;
                							int randomVariant = Math.abs(GameState.random.nextInt()) % 3;
                							// covered sums the points of the occupied cells and
                							// unit is the block's smallest positive score, so
                							// factor says how many units the merged brick should
                							// be worth.
                							int covered = sumMasked(scoreTable, rectX, rectY, x, top, 2, 2, quad, 0);
                							int unit = minPositive(scoreTable, rectX, rectY, x, top, 2, 2);
                							int factor = covered / unit;
                							// Difficulty caps the merged brick: 1 allows only type
                							// 3, 2 allows up to type 4, and 3 and 4 allow up to
                							// type 5.
                							switch(DCWall.difficulty)
                							{
                							case 1:
                								factor = Math.min(factor, 1);
                								break;

                							case 2:
                								factor = Math.min(factor, 2);
                								break;

                							case 3:
                							case 4:
                								factor = Math.min(factor, 4);
                								break;
                							}
                							// Factor 3 has no exact level, so alt picks type 4
                							// with colour 3 or type 5 with colour 4.
                							switch(factor)
                							{
                							default:
                								break;

                							case 1:
                								setCellTile(rectX, rectY, rectWidth, x, top, 2, 2, 3, 3, !oneColorPerFloor && !oneColorPerRect ? randomVariant : mode);
                								break;

                							case 2:
                								setCellTile(rectX, rectY, rectWidth, x, top, 2, 2, 3, 4, 3);
                								break;

                							case 3:
                								setCellTile(rectX, rectY, rectWidth, x, top, 2, 2, 3, alt ? 4 : 5, alt ? 3 : 4);
                								break;

                							case 4:
                								setCellTile(rectX, rectY, rectWidth, x, top, 2, 2, 3, 5, 4);
                								break;
                							}
                							// Corrects filledScore by the merged worth minus the
                							// points it replaces. Example: three occupied cells of
                							// 100, 120 and 130 with unit 100 give factor 3 and
                							// change filledScore by 300 - 350 = -50.
                							filledScore += factor * unit - covered;
                							// Marks the rectangle as holding a 2x2 brick, which
                							// can carry a special.
                							specialCount++;
                						}
                					} else
                					{
                						// Row merge: both rows when rowRoll is within mergeChance
                						// and nothing is blocked. Otherwise one row is merged: the
                						// top unless the top is blocked, with an odd rowRoll
                						// switching to the bottom when the bottom is free.
                						int rowCount = 1;
                						int rowShift = topBlocked ? 1 : 0;
                						int rowRoll = Math.abs(GameState.random.nextInt()) % 100;
                						if(rowRoll <= mergeChance && !anyBlocked)
                							rowCount = 2;
                						else
                						if((rowRoll & 1) == 1)
                							rowShift = bottomBlocked ? 0 : 1;
                						for(int step = 0; step < rowCount; step++)
                						{
                							boolean alt = Math.abs(GameState.random.nextInt()) % 2 == 1;
                							int randomVariant = Math.abs(GameState.random.nextInt()) % 3;
                							// maskOffset picks the quad row that matches the
                							// merged row, 0 for top and 2 for bottom. An empty row
                							// gives factor 0 and changes nothing.
                							int covered = sumMasked(scoreTable, rectX, rectY, x, top + step + rowShift, 2, 1, quad, (step + rowShift) * 2);
                							int unit = minPositive(scoreTable, rectX, rectY, x, top + step + rowShift, 2, 1);
                							int factor = covered / unit;
                							switch(DCWall.difficulty)
                							{
                							case 1:
                								factor = Math.min(factor, 1);
                								break;

                							case 2:
                								factor = Math.min(factor, 2);
                								break;

                							case 3:
                							case 4:
                								factor = Math.min(factor, 4);
                								break;
                							}
                							switch(factor)
                							{
                							default:
                								break;

                							case 1:
                								setCellTile(rectX, rectY, rectWidth, x, top + step + rowShift, 2, 1, 2, 3, !oneColorPerFloor && !oneColorPerRect ? randomVariant : mode);
                								break;

                							case 2:
                								setCellTile(rectX, rectY, rectWidth, x, top + step + rowShift, 2, 1, 2, 4, 3);
                								break;

                							case 3:
                								setCellTile(rectX, rectY, rectWidth, x, top + step + rowShift, 2, 1, 2, alt ? 4 : 5, alt ? 3 : 4);
                								break;

                							case 4:
                								setCellTile(rectX, rectY, rectWidth, x, top + step + rowShift, 2, 1, 2, 5, 4);
                								break;
                							}
                							filledScore += factor * unit - covered;
                						}
                					}
                				}
                				top += 2;
                				bottom += 2;
                			}
                		}
                		// warpDue holds only after the paddle brick is placed. A rectangle with no
                		// 2x2 brick gets a forced special when it is the second-last rectangle
                		// (paddle) or the last (warp).
                		boolean warpDue = withWarp && paddleBrickPlaced && !warpBrickPlaced;
                		boolean placePaddleBrick = specialCount == 0 && !paddleBrickPlaced && index == rectCount - 2;
                		boolean placeWarpBrick = specialCount == 0 && warpDue && index == rectCount - 1;
                		for(int row = 0; row < rectHeight; row++)
                		{
                			for(int col = 0; col < rectWidth; col++)
                			{
                				// Normal output: each non-empty tile that is not a placeholder is
                				// written as a pair, its mirror first.
                				if(!placePaddleBrick && !placeWarpBrick)
                				{
                					int tile = scratch[rectWidth * row + col];
                					int type = GameState.brickType(tile);
                					if(tile != 0 && type != 2)
                					{
                						int shape = GameState.brickShape(tile);
                						// mirrored copy on the other half of the board
                						int mirroredX = gridCols - GameState.brickX(tile) - (shape == 1 ? 1 : 2);
                						// Only type-3 bricks get the colour shift on the mirror
                						// side.
                						int variant = type != 3 ? GameState.brickColor(tile) : (GameState.brickColor(tile) + (shiftMirrorColor ? mode : 0)) % 3;
                						int mirrored = GameState.withColor(GameState.withX(tile, mirroredX), variant);
                						// Writes a plain pair unless this is a 2x2 brick and a
                						// paddle brick, or a warp brick that is due, is still
                						// missing.
                						if(paddleBrickPlaced && (!warpDue || warpBrickPlaced) || shape != 3)
                						{
                							GameState.bricks[writeBase + writeCount++] = mirrored;
                							GameState.bricks[writeBase + writeCount++] = tile;
                						} else
                						{
                							// The first such brick becomes the paddle brick (type
                							// 1, colour 6) and the next one the warp brick (type
                							// 6, colour 7), each with zero hits.
                							int specialType = !paddleBrickPlaced ? 1 : 6;
                							int specialVariant = !paddleBrickPlaced ? 6 : 7;
                							int special = GameState.withColor(GameState.withHits(GameState.withType(tile, specialType), 0), specialVariant);
                							// A coin flip decides whether the special replaces the
                							// mirrored copy or the original.
                							if(Math.abs(GameState.random.nextInt()) % 2 == 0)
                							{
                								GameState.bricks[writeBase + writeCount++] = mirrored;
                								GameState.bricks[writeBase + writeCount++] = special;
                							} else
                							{
                								GameState.bricks[writeBase + writeCount++] = GameState.withX(special, mirroredX);
                								GameState.bricks[writeBase + writeCount++] = tile;
                							}
                							if(!paddleBrickPlaced)
                								paddleBrickPlaced = true;
                							else
                								warpBrickPlaced = true;
                						}
                					}
                				} else
                				{
                					// Forced special, handled at the first cell. The rectangle's
                					// top-left 2x2 is written on the original side only and then
                					// cleared, so the loop skips it later.
                					for(int cornerRow = 0; cornerRow < 2; cornerRow++)
                					{
                						for(int cornerCol = 0; cornerCol < 2; cornerCol++)
                						{
                							int tile = scratch[rectWidth * cornerRow + cornerCol];
                							if(tile != 0 && GameState.brickType(tile) != 2)
                								GameState.bricks[writeBase + writeCount++] = tile;
                							scratch[rectWidth * cornerRow + cornerCol] = 0;
                						}
                					}
                					int newType = placePaddleBrick ? 1 : 6;
                					int newVariant = placePaddleBrick ? 6 : 7;
                					// Mirror column of a 2-wide brick at rectX, so the special
                					// fills the mirrored top-left 2x2.
                					int specialX = gridCols - rectX - 2;
                					GameState.bricks[writeBase + writeCount++] = GameState.makeTile(3, newType, newVariant, 0, 0, specialX, 3 + rectY);
                					// Both place flags are then cleared, so the remaining cells
                					// take the normal path.
                					paddleBrickPlaced = placePaddleBrick ? true : paddleBrickPlaced;
                					warpBrickPlaced = placeWarpBrick ? true : warpBrickPlaced;
                					placePaddleBrick = false;
                					placeWarpBrick = false;
                				}
                			}
                		}
                		// Template or fill total, including the merge corrections.
                		pendingScore = filledScore;
                	}
                }
                // An empty rectangle charges nothing to the budget.
                if(writeCount > 0)
                {
                    placedCount += writeCount;
                    scoreLeft -= pendingScore;
                }
            }
            // Spreads what is left of the budget over the area still to come, so the rectangles
            // after an over- or under-spend adjust. The guard skips the division once no area is
            // left.
            remainingArea -= rectWidth * rectHeight;
            if(remainingArea > 0)
                scorePerCell = scoreLeft / remainingArea;
        }
        // Metal bricks follow the breakable ones; their entries are triples from index 4.
        for(int entry = 4; entry < 3 * currentLayout[0] + 4; entry += 3)
        {
            // a paddle or warp brick may stand where the layout has a metal one: that one is left out
            if(covered(startIndex, placedCount, currentLayout[entry + 1], currentLayout[entry + 2]))
                continue;
            // Metal bricks are type 2 with colour 5, like the placeholders. They are written after
            // placedCount, so the record keeps breakable and metal counts apart.
            GameState.bricks[metalCount + placedCount + startIndex] = GameState.makeTile(currentLayout[entry], 2, 5, 0, 0, currentLayout[entry + 1], currentLayout[entry + 2]);
            metalCount++;
        }
        // Record: all bricks, placedCount breakable bricks, rows starting at 3, gridCols by 8
        // cells, the table used, and the points spent, never below 0.
        writeFloorRecord(boardId, startIndex, metalCount + placedCount, placedCount, 0, 3, gridCols, 8, tableIndex, Math.max(0, availableScore - scoreLeft));
        return metalCount + placedCount;
	}

	
	/**
	 * Worth of a brick: the type multiplier (1 for type 3, 2 for 4, 4 for 5, 1 otherwise) times
	 * the smallest positive score under its 1x1, 2x1 or 2x2 footprint. Example: shape 2, type 4
	 * over cells of 120 and 90 gives 2 * 90 = 180.
	 */
	private static int regionWeight(int[][] scoreTable, int shape, int type, int rectX, int rectY, int startX, int startY)
	{
        int value1 = 1;
        int value2 = 1;
        int value3 = 1;
        switch(shape)
        {
        case 1:
            value1 = 1;
            value2 = 1;
            break;

        case 2:
            value1 = 2;
            value2 = 1;
            break;

        case 3:
            value1 = 2;
            value2 = 2;
            break;
        }
        switch(type)
        {
        case 3:
            value3 = 1;
            break;

        case 4:
            value3 = 2;
            break;

        case 5:
            value3 = 4;
            break;
        }
        return value3 * minPositive(scoreTable, rectX, rectY, startX, startY, value1, value2);
	}
	
	/**
	 * Returns a colour 0..2 by strategy: 0 adds delta, 1 adds delta only when stateFlag is set, 2
	 * draws at random, and any other strategy keeps base. Example: base 1 with delta 2 gives 3 % 3
	 * = 0.
	 */
	private static int chooseVariant(int strategy, int base, boolean stateFlag, int delta)
	{
		int result = base;
        switch(strategy)
        {
        case 0:
            result = base + delta;
            break;
        case 1:
        	result = base + (stateFlag ? delta : 0);
            break;
        case 2:
        	result = Math.abs(GameState.random.nextInt());
            break;
        }
        result %= 3;
        return result;
	}
	
	
	/**
	 * Recursively cuts a rectangle, appends the leaves to candidates and returns the new count. A
	 * side of 2 or less ends the cut. A rectangle up to 8x8 stops on 49 of 100 rolls (51..99).
	 * Otherwise it splits at even offsets into four quadrants. Leaves are clipped to boardColumns.
	 */
	private static int splitRect(int candidateCount, int x, int y, int width, int height, int boardColumns)
    {
        if(width <= 2 || height <= 2)
        {
            if(x < boardColumns && width > 0 && height > 0)
            {
                candidates[candidateCount++] = packRect(x, y, Math.min(width, boardColumns - x), height);
            }
        } else
        if(width <= 8 && height <= 8 && Math.abs(GameState.random.nextInt() % 100) > 50)
        {
            if(x < boardColumns)
            {
                candidates[candidateCount++] = packRect(x, y, Math.min(width, boardColumns - x), height);
            }
        } else
        {
            // Offsets are even and may be 0; zero-sized quadrants then fail the width and height
            // test and are dropped. width / 2 is at least 1 here because both sides exceed 2.
            int splitW = 2 * (Math.abs(GameState.random.nextInt()) % (width / 2));
            int splitH = 2 * (Math.abs(GameState.random.nextInt()) % (height / 2));
            // Quadrant 0 is top-left of the split point, 1 top-right, 2 bottom-left and 3
            // bottom-right.
            for(int quadrant = 0; quadrant < 4; quadrant++)
            {
                int partWidth = quadrant != 0 && quadrant != 2 ? width - splitW : splitW;
                int partHeight = quadrant != 0 && quadrant != 1 ? height - splitH : splitH;
                int partX = quadrant != 1 && quadrant != 3 ? 0 : splitW;
                int partY = quadrant != 2 && quadrant != 3 ? 0 : splitH;
                candidateCount = splitRect(candidateCount, x + partX, y + partY, partWidth, partHeight, boardColumns);
            }

        }
        return candidateCount;
	}

	/**
	 * Fills the 8-slot record of a floor. Slot 0 is 0, slot 1 holds all bricks, slot 2 the
	 * breakable ones, slot 3 packs rowOffset, columns and rows a byte each, slot 4 is the vertical
	 * offset, slot 5 the table index, slot 6 the points spent and slot 7 the first brick index.
	 * unused is not stored.
	 */
	private static void writeFloorRecord(int floor, int startIndex, int brickCount, int breakableCount, int unused, int rowOffset, int columns, int rows, int tableIndex, int usedScore)
	{
		GameState.floors[floor][0] = 0;
		GameState.floors[floor][1] = brickCount;
		GameState.floors[floor][2] = breakableCount;
		// Example: rowOffset 3, 20 columns and 8 rows pack to 3 << 16 | 20 << 8 | 8.
		GameState.floors[floor][3] = 0 | (rowOffset & 0xff) << 16 | (columns & 0xff) << 8 | rows & 0xff;
		GameState.floors[floor][4] = floor * (GameState.floorOverlap - GameState.gridHeight) * GameState.TILE_H;
		GameState.floors[floor][5] = tableIndex;
		GameState.floors[floor][6] = usedScore;
		GameState.floors[floor][7] = startIndex;
	}

	// Whether one of the count bricks from first covers the cell (x, y)
	private static boolean covered(int first, int count, int x, int y)
	{
		for(int i = first; i < first + count; i++)
		{
			int tile = GameState.bricks[i];
			int shape = GameState.brickShape(tile);
			int tileX = GameState.brickX(tile);
			int tileY = GameState.brickY(tile);
			// Footprint from the top-left cell: shape 1 covers 1x1, shape 2 covers 2x1 and shape 3
			// covers 2x2 cells.
			if(x >= tileX && x < tileX + (shape == 1 ? 1 : 2) && y >= tileY && y < tileY + (shape == 3 ? 2 : 1))
				return true;
		}
		return false;
	}

	/**
	 * Replaces a merged block. It clears ty rows of two columns at startX, startY and stores one
	 * tile at the top-left, with its board position and the row shifted by 3. tx is not read.
	 */
	private static void setCellTile(int rectX, int rectY, int width, int startX, int startY, int tx, int ty, int shape, int type, int color)
	{
        for(int yi = startY; yi < startY + ty; yi++)
        {
            for(int xi = startX; xi < startX + 2; xi++)
                scratch[yi * width + xi] = 0;

        }

        scratch[startY * width + startX] = GameState.makeTile(shape, type, color, 0, 0, rectX + 0 + startX, rectY + 3 + startY);
	}

	/**
	 * Sums the table scores of cells whose tile in mask is non-zero, walking the block two cells
	 * per row; maskOffset selects where in mask the walk starts.
	 */
	private static int sumMasked(int[][] scoreTable, int rectX, int rectY, int startX, int startY, int width, int height, int mask[], int maskOffset)
	{
        int sum = 0;
        int maskIndex = 0;
        for(int y = startY; y < startY + height; y++)
        {
            for(int x = startX; x < startX + 2; x++)
            {
                if(mask[maskIndex + maskOffset] != 0)
                    sum += scoreTable[y + rectY][x + rectX];
                maskIndex++;
            }

        }

        return sum;
	}
	
	/**
	 * Returns the smallest positive score in the area, or 1 when none is positive, so callers can
	 * divide by it. The value 1 also serves as the marker for no score found yet, so the first
	 * positive score always replaces it.
	 */
	private static int minPositive(int[][] scoreTable, int rectX, int rectY, int startX, int startY, int tx, int ty)
	{
        int minScore = 1;
        for(int yi = startY; yi < startY + ty; yi++)
        {
            for(int xi = startX; xi < startX + tx; xi++)
            {
                int score = scoreTable[yi + rectY][xi + rectX];
                if(score > 0 && (minScore == 1 || score < minScore))
                    minScore = score;
            }

        }

        return minScore;
	}
		
	/**
	 * Width field of a packRect value.
	 */
	private static int getSecondByte(int value)
	{
		return (value >> 8) & 0xff;
	}
	
	/**
	 * Packs a rectangle one byte per field, x highest; each value must fit in 0..255.
	 */
	private static int packRect(int x, int y, int width, int height)
	{
		return ((x & 0xff) << 24) |
				((y & 0xff) << 16) | 
				((width & 0xff) << 8) | 
				(height & 0xff);
	}
			

	/**
	 * Runs one step of the stage machine, then sets GameState.currentFloor to boardIndex and
	 * rebuilds its grid.
	 */
	public static void advanceStage(int boardIndex)
	{
        // In stages 1..4 the grid is first rebuilt as floor 11 from bestLayout's metal bricks
        // alone, stored at brick index 980, so the traces see the layout under evaluation.
        if(bestLayout != null && stage != 0 && stage != 5)
        {
            int layout[] = bestLayout;
            int tileIndex = 0;
            for(int i = 4; i < layout[0] * 3 + 4; i += 3)
            {
                GameState.bricks[tileIndex + 980] = GameState.makeTile(layout[i], 2, 5, 0, 0, layout[i + 1], layout[i + 2]);
                tileIndex++;
            }
            writeFloorRecord(11, 980, layout[0], 0, 0, 0, GameState.gridWidth, GameState.gridHeight, 0, 0);
            GameState.currentFloor = 11;
            GameState.buildGrid(11);
        }
        try
        {
            switch(stage)
            {
            // Waits until generateLayout has allocated the shared arrays.
            case 0:
                if(!initPending)
                    stage = 1;
                break;

            case 1:
            {
                // Example: layout 1 spans 30000..80000 with a mid point of 55000, so at
                // performance 30000 its distance is 25000.
                for(int i = 0; i < sortPairs.length; i += 2)
                {
                    sortPairs[i] = Math.abs((levelTables[i / 2 + 1][2] + levelTables[i / 2 + 1][1]) / 2 - performance);
                    sortPairs[i + 1] = i / 2 + 1;
                }

                // Bubble sort over pairs, which moves each layout index together with its
                // distance.
                for(int i = sortPairs.length - 2; i >= 0; i -= 2)
                {
                    for(int j = 2; j <= i; j += 2)
                        if(sortPairs[j - 2] > sortPairs[j])
                        {
                            int temp1 = sortPairs[j - 2];
                            int temp2 = sortPairs[j - 1];
                            sortPairs[j - 2] = sortPairs[j];
                            sortPairs[j - 1] = sortPairs[j + 1];
                            sortPairs[j] = temp1;
                            sortPairs[j + 1] = temp2;
                        }

                }

                int firstBest = findSortedIndex(secondaryLayout);
                int secondBest = findSortedIndex(generatedLayout);

                // Both stored tables already belong to the two nearest layouts, so there is
                // nothing to compute.
                if(firstBest > -1 && firstBest < 2 && secondBest > -1 && secondBest < 2)
                {
                    stage = 0;
                    break;
                }
                // Ranks are positions in sortPairs, and -1 means not found; if only one is found,
                // it becomes lowRank. Example: secondaryLayout at rank 0 and generatedLayout -1
                // give lowRank 0 and highRank -1, so the second-nearest layout is chosen and
                // stored as the generated table.
                int lowRank = Math.min(firstBest, secondBest);
                int highRank = Math.max(firstBest, secondBest);
                if(lowRank == -1)
                {
                    lowRank = highRank;
                    highRank = -1;
                }
                // When rank 0 is already held by a table, the second-nearest layout is taken;
                // otherwise the nearest.
                if(lowRank != 0)
                    chosenIndex = sortPairs[1];
                else
                    chosenIndex = sortPairs[3];
                bestLayout = levelTables[chosenIndex];
                // The table with the worse rank, or the one not found, is replaced.
                if(highRank == firstBest)
                    fillSecondary = true;
                else
                    fillSecondary = false;

                // Clears the previous ratings before the new evaluation.
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < gridCols; j++)
                        cellScores[i][j] = 0;

                }

                // border cells around the board, walked clockwise
                for(int j = 0; j < ringSize; j++)
                {
                    int corner;
                    int dir;
                    int a;
                    int b;
                    // Ring runs: x from 0 along row sideSpan, then y from sideSpan down to 1 along
                    // column topSpan, then x from topSpan down to 1 along row 0, then y from 0
                    // along column 0. The first cell of each run is a corner with layer 1, 2, 3 or
                    // 0.
                    if(j < topSpan)
                    {
                        corner = j != 0 ? 4 : 1;
                        dir = 6;
                        a = j;
                        b = sideSpan;
                    } else
                    if(j < topSpan + sideSpan)
                    {
                        corner = j != topSpan ? 4 : 2;
                        dir = 7;
                        a = topSpan;
                        b = topSpan + sideSpan - j;
                    } else
                    if(j < 2 * topSpan + sideSpan)
                    {
                        corner = j != topSpan + sideSpan ? 4 : 3;
                        dir = 4;
                        a = 2 * topSpan + sideSpan - j;
                        b = 0;
                    } else
                    {
                        corner = j != 2 * topSpan + sideSpan ? 4 : 0;
                        dir = 5;
                        a = 0;
                        b = j - (2 * topSpan + sideSpan);
                    }
                    // Each ring segment carries its run type (4..7) and corner layer, and index j
                    // keys cellWeights.
                    cells[j] = packTile(0, corner, dir, a, b, j);
                }

                int cId = ringSize;
                int k = 0;
                // Four faces per metal brick, types 0..3, all at the brick's cell and on layer 4.
                while(cId < 4 * bestLayout[0] + ringSize)
                {
                    cells[cId] = packTile(0, 4, k % 4, bestLayout[3 * (k / 4) + 1 + 4], bestLayout[3 * (k / 4) + 2 + 4], cId);
                    cId++;
                    k++;
                }

                totalCount = 4 * bestLayout[0] + ringSize;
                rangeStart = 0;
                rangeEnd = topSpan;
                // Only the first run starts with weight (1024); it is the source of the first
                // sweep.
                for(int j = 0; j < totalCount; j++)
                    cellWeights[j] = j < topSpan ? 1024 : 1;

                // Targets begin after the first run.
                cursor = sortedEnd = rangeEnd;
                passCount = 0;
                stage = 2;
                break;
            }

            // Tests one target segment per call against every source of the current sweep. A
            // target reached by any unblocked pair gets a weight and joins the next sweep's
            // sources.
            case 2:
            {
                boolean done = false;
                int index = cursor;
                // Two sweeps are done, so this call moves on to stage 3 with the row and column
                // reset.
                if(passCount == 2)
                    done = true;
                else
                if(index == totalCount)
                {
                    // End of a sweep: the segments reached in it become the sources, and the next
                    // sweep tests only the segments not yet reached.
                    rangeStart = rangeEnd;
                    rangeEnd = sortedEnd;
                    cursor = rangeEnd;
                    passCount++;
                } else
                {
                    int sumScore = 0;
                    int pairCount = 0;
                    int fromX = cellX(cells[index], true);
                    int fromY = cellY(cells[index], true);
                    int toX = cellX(cells[index], false);
                    int toY = cellY(cells[index], false);
                    if(((cells[index] >> 27) & 0x1f) == 0)
                    {
                        for(int i = rangeStart; i < rangeEnd; i++)
                        {
                            if(((cells[i] >> 27) & 0x1f) == 0)
                            {
                                int a = cellX(cells[i], true);
                                int b = cellY(cells[i], true);
                                int otherMaxX = cellX(cells[i], false);
                                int otherMaxY = cellY(cells[i], false);
                                // Origin on the source segment: on each axis, its first end if
                                // that lies before the target's first end, else its second end.
                                int originX = selectIfLess(a, otherMaxX, fromX);
                                int originY = selectIfLess(b, otherMaxY, fromY);
                                // evaluateMove weighs the result by the source's weight, so
                                // deltaScore is the source's weighted angular span of the target.
                                if(evaluateMove(cellWeights[cells[i] & 0x3ff], originX, originY, fromX, fromY, toX, toY))
                                {
                                    sumScore += deltaScore;
                                    pairCount++;
                                }
                            }
                        }

                        if(sumScore > 0)
                        {
                            // Mean span per pair, scaled down by 90. Example: spans totalling
                            // 18000 over 2 pairs give 18000 / 180 = 100.
                            cellWeights[cells[index] & 0x3ff] = sumScore / (pairCount * 90);
                            // Swaps the reached target into the sorted block; the segment swapped
                            // out has already been tested.
                            if(sortedEnd != index)
                            {
                                int temp = cells[sortedEnd];
                                cells[sortedEnd] = cells[index];
                                cells[index] = temp;
                            }
                            sortedEnd++;
                        }
                    }
                    cursor++;
                }
                if(done)
                {
                    rowIndex = 0;
                    colIndex = 0;
                    stage = 3;
                }
                break;
            }

            // Rates one table cell per call; cells that hold a brick in the built grid score 0.
            case 3:
            {
                boolean done = false;
                int i = rowIndex;
                int j = colIndex;
                if(i == 8)
                    done = true;
                else
                if(j == gridCols)
                {
                    rowIndex++;
                    colIndex = 0;
                } else
                {
                    int distB = 0;
                    int distC = 0;
                    int pairCount = 0;
                    int k = j;
                    int l = i + 3;
                    // Board cell (j, i + 3), since table rows start at board row 3.
                    if(GameState.cellType(GameState.cellAt(k, l)) != 0)
                    {
                        cellScores[i][j] = 0;
                    } else
                    {
                        corners[0] = cellW * k;
                        corners[1] = cellH * l;
                        corners[2] = cellW * k;
                        corners[3] = cellH * l + cellH;
                        corners[4] = cellW * k + cellW;
                        corners[5] = cellH * l + cellH;
                        corners[6] = cellW * k + cellW;
                        corners[7] = cellH * l;
                        for(int idx = 0; idx < totalCount; idx++)
                        {
                            if(((cells[idx] >> 27) & 0x1f) == 0)
                            {
                                int px = (cells[idx] >> 15) & 0x1f;
                                int py = (cells[idx] >> 10) & 0x1f;
                                // Runs of type 4 count x from topSpan down to 1 and runs of type 7
                                // count y from sideSpan down to 1. The -1 maps them onto the cells
                                // they lie beside for the side test.
                                int adjX = ((cells[idx] >> 20) & 0xf) == 4 ? -1 : 0;
                                int adjY = ((cells[idx] >> 20) & 0xf) == 7 ? -1 : 0;
                                if(k != px || l != py)
                                {
                                    // Side test per axis: 2 when the cell's coordinate is smaller
                                    // than the source's, 1 when equal, 0 when larger. The result
                                    // picks the cell's two bounding corners from neighborOffsets.
                                    int xi = k < px + adjX ? 2 : k == px + adjX ? 1 : 0;
                                    int yi = l < py + adjY ? 2 : l == py + adjY ? 1 : 0;
                                    int x1 = corners[neighborOffsets[yi][xi][0]];
                                    int y1 = corners[neighborOffsets[yi][xi][0] + 1];
                                    int x2 = corners[neighborOffsets[yi][xi][1]];
                                    int y2 = corners[neighborOffsets[yi][xi][1] + 1];
                                    int minX = cellX(cells[idx], true);
                                    int minY = cellY(cells[idx], true);
                                    int maxX = cellX(cells[idx], false);
                                    int maxY = cellY(cells[idx], false);
                                    int originX = selectIfLess(minX, maxX, x1);
                                    int originY = selectIfLess(minY, maxY, y1);
                                    // Each source whose rays get through adds its weighted span to
                                    // distB and its mean angle to distC.
                                    if(evaluateMove(cellWeights[cells[idx] & 0x3ff], originX, originY, x1, y1, x2, y2))
                                    {
                                        distB += deltaScore;
                                        distC += avgScore;
                                        pairCount++;
                                    }
                                }
                            }
                        }

                    }
                    if(pairCount != 0)
                    {
                        // Each average is packed into 16 bits, so larger values lose their high
                        // bits.
                        cellScores[i][j] = distB / pairCount & 0xffff;
                        cellScores[i][j] |= (distC / pairCount << 16) & 0xffff0000;
                    } else
                    {
                        cellScores[i][j] = 0;
                    }
                    colIndex++;
                }
                if(done)
                    stage = 4;
                break;
            }

            // Turns each rated cell into its final point value from the ball speed and the cell's
            // mean angle; cells rated 0 keep 0.
            case 4:
            {
                for(int i = 0; i < 8; i++)
                {
                    for(int j = 0; j < gridCols; j++)
                    {
                        if(cellScores[i][j] == 0)
                            continue;
                        int dist = cellScores[i][j] & 0xffff;
                        int val = (cellScores[i][j] >> 16) & 0xffff;
                        int base = 164160;
                        int speed = GameState.ballSpeed / GameState.FIXED_ONE;
                        // 368640 is four times 92160, the largest value angleOf returns, so that
                        // maximum maps to 64.
                        int angle = val * 256 / 368640;
                        int horizontal = speed * GameState.cos(angle) >> 16 << 10;
                        int sine = GameState.sin(angle);
                        int vertical = GameState.ballSpeed / GameState.FIXED_ONE * sine >> 16;
                        // sideSpan - (i + 4) is the number of rows between the cell's lower edge
                        // and row sideSpan. If it, divisor or dist is 0, the division throws and
                        // the catch below resets the stage.
                        int divisor = 1024 - vertical * 512 / (sideSpan - (i + 3 + 1));
                        cellScores[i][j] = (base - 20160) * (horizontal / divisor) / dist;
                    }

                }

                // Records which layout the new table belongs to, which makes the table drawable at
                // difficulty 4.
                if(fillSecondary)
                {
                    secondaryLayout = chosenIndex;
                    copyScores(secondaryScores);
                } else
                {
                    generatedLayout = chosenIndex;
                    copyScores(generatedScores);
                }
                stage = 5;
                break;
            }
            }
        }
        catch(Exception exception)
        {
            // Any exception abandons the run. stage returns to 0 and the table being filled is
            // marked -1, so generateLayout skips it until a later run stores it again.
            stage = 0;
            if(fillSecondary)
                secondaryLayout = -1;
            else
                generatedLayout = -1;
        }
        
        // Restores the grid of the floor being played, which the floor-11 build replaced.
        GameState.currentFloor = boardIndex;
		GameState.buildGrid(boardIndex);
    }

    /**
     * Rank (pair position) of a layout index in sortPairs, or -1 when the index is absent, as it
     * is for -1 or layout 0.
     */
    private static int findSortedIndex(int configIndex)
	{
        int foundIndex = -1;
        for(int i = 0; i < sortPairs.length; i += 2)
            if(configIndex == sortPairs[i + 1])
                foundIndex = i / 2;

        return foundIndex;
	}

	/**
	 * Checks that rays from the origin reach both ends of a target segment. A blocked end is
	 * pulled a quarter of the way toward the other end and tested once more, so at most two tests
	 * run. On success it sets deltaScore to the weighted angle between the two ends and avgScore
	 * to their mean angle, then returns true.
	 */
	private static boolean evaluateMove(int weight, int originX, int originY, int fromX, int fromY, int toX, int toY)
	{
        boolean success = false;
        int slider = 256;
        int endAX = fromX;
        int endAY = fromY;
        int endBX = toX;
        int endBY = toY;
        deltaScore = 0;
        while(slider <= 512) 
        {
            // Board offset of the floor being traced (slot 4 of its record), added to every y.
            int boardHeightOffset = GameState.floors[GameState.currentFloor][4];
            // A true result from GameState.traceRay is treated as a blocked ray.
            boolean blockedFrom = GameState.traceRay(null, originX, originY + boardHeightOffset, endAX, endAY + boardHeightOffset, false);
            boolean blockedTo = GameState.traceRay(null, originX, originY + boardHeightOffset, endBX, endBY + boardHeightOffset, false);
            if(blockedFrom || blockedTo)
            {
                // pull the blocked end towards the other one and retry
                if(blockedFrom)
                {
                    // Example: fromX 100 and toX 200 with slider 256 give (768 * 100 + 256 * 200)
                    // >> 10 = 125.
                    endAX = ((1024 - slider) * fromX + slider * toX) >> 10;
                    endAY = ((1024 - slider) * fromY + slider * toY) >> 10;
                }
                if(blockedTo)
                {
                    endBX = ((1024 - slider) * toX + slider * fromX) >> 10;
                    endBY = ((1024 - slider) * toY + slider * fromY) >> 10;
                }
                slider += 256;
                continue;
            }
            int angle1 = angleOf(originX, originY, endAX, endAY);
            int angle2 = angleOf(originX, originY, endBX, endBY);
            // Example: weight 1024 with angles 20000 and 30000 gives 1024 * 10000 >> 10 = 10000.
            deltaScore = (weight * Math.abs(angle2 - angle1)) >> 10;
            avgScore = (angle1 + angle2) / 2;
            success = true;
            break;
        }

        return success;
	}


	/**
	 * Returns rawValue when it lies below threshold, else altValue; used to pick the end of a
	 * source segment on the target's side.
	 */
	private static int selectIfLess(int rawValue, int altValue, int threshold)
	{
		if(rawValue < threshold)
            return rawValue;
        else
            return altValue;
	}

	/**
	 * Pixel x of one end of a packed segment: pick true gives the first end, false the second.
	 * Horizontal segments span one cell width, while vertical ones have a fixed x. The face and
	 * corner offsets are added last. Example: type 0 at column 2 runs from 2 * cellW to 3 * cellW
	 * - 1.
	 */
	private static int cellX(int packedValue, boolean pick)
	{
        int start = 0;
        int type = (packedValue >> 20) & 0xf;
        int value = (packedValue >> 15) & 0x1f;
        switch(type)
        {
        case 0:
        case 2:
            start = value * cellW + (pick ? 0 : cellW - 1);
            break;

        case 4:
            start = value * cellW + (pick ? -cellW + 1 : 0);
            break;

        case 1:
        case 5:
        case 7:
            start = value * cellW;
            break;

        case 3:
            start = (value + 1) * cellW;
            break;

        case 6:
            start = value * cellW + (pick ? 0 : cellW - 1);
            break;
        }
        start += dirDX[type];
        start += cornerDX[(packedValue >> 24) & 7];
        return start;
	}

	/**
	 * Pixel y counterpart of cellX. Example: type 0 at row 5 gives 5 * cellH - 1 for both ends,
	 * one pixel above the brick, and type 2 gives 6 * cellH + 1, one pixel below.
	 */
	private static int cellY(int packedValue, boolean pick)
	{
        int start = 0;
        int type = (packedValue >> 20) & 0xf;
        int value = (packedValue >> 10) & 0x1f;
        switch(type)
        {
        case 0:
        case 4:
        case 6:
            start = value * cellH;
            break;

        case 2:
            start = (value + 1) * cellH;
            break;

        case 1:
        case 3:
            start = value * cellH + (pick ? 0 : cellH - 1);
            break;

        case 5:
            start = value * cellH + (pick ? 0 : cellH - 1);
            break;

        case 7:
            start = value * cellH + (pick ? -cellH + 1 : 0);
            break;
        }
        start += dirDY[type];
        start += cornerDY[(packedValue >> 24) & 7];
        return start;
	}

	/**
	 * Angle of the direction from (x1, y1) to (x2, y2), folded into one quadrant: 0 for
	 * horizontal, 92160 for vertical, and 46080 for equal legs, including when both legs are 0.
	 * Example: dx 4, dy 1 reads atanTable[64], while dx 1, dy 4 gives 92160 - atanTable[64].
	 */
	private static int angleOf(int x1, int y1, int x2, int y2)
	{
        int value = 0;
        int absX = Math.abs(x2 - x1);
        int absY = Math.abs(y2 - y1);
        if(absX > absY)
            value = atanTable[(absY << 8) / absX];
        else
        if(absY > absX)
            value = 92160 - atanTable[(absX << 8) / absY];
        else
            value = 46080;
        return value;
	}

	
	/**
	 * Packs a segment: layer in bits 24..26, type in 20..23, x in 15..19, y in 10..14 and index in
	 * 0..9. x and y must stay within 0..31 and the index within 0..1023. The first argument is not
	 * stored.
	 */
	private static int packTile(int unused_zero, int layer, int type, int x, int y, int tileIndex)
	{
        int result = 0;
        result |= (layer & 7) << 24;
        result |= (type & 0xf) << 20;
        result |= (x & 0x1f) << 15;
        result |= (y & 0x1f) << 10;
        result |= tileIndex & 0x3ff;
        return result;
	}
	
	
	/**
	 * Copies the 8 x gridCols stage result into the given table, so later changes to cellScores do
	 * not affect it.
	 */
	private static void copyScores(int dest[][])
    {
        for(int i = 0; i < 8; i++)
        {
            for(int j = 0; j < gridCols; j++)
                dest[i][j] = cellScores[i][j];

        }

    }
}
