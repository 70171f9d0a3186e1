/*
 * Holds the game's shared tuning values: fixed timings, sprite ids and positions, per-item tables,
 * a fixed-point sine table and a copied array of level data. Most fields are public mutable
 * statics. Init rewrites several of them from GameView's width and height and from AppCtrl.HD, so
 * it has to run once the screen size is known and before code reads those fields. Level data goes
 * in through setData and is read back by index through var.
 */
package com.jalrorel.game.montezuma2;

public class dConst{
	
	public static int otstupNeLezet = 1;	// Если =1, то куб с невидимой подложкой лежать снизу не могут
									// Если =3 то могут
	public static boolean HD = false; 
	public static int[] globusID = {156,155};//меняем правый и левый глобус местами
	public static int suppID = 19;//меняем правый и левый глобус местами
	public static int[] strelkiID = {137,138};//меняем верхнюю и нижнюю перфарацию местами
	public static int[] strelkiPos = {2,8};//меняем верхнюю и нижнюю перфарацию местами
	public static final int MAX_FINGER = 30;
	
	public static int AWARD_BOX_MINUS_KUB = 56;		
	public static int AWARD_BOX_SDVIG = 16;		
	public static int STRELKI_PUZZ_SDVIG = 0;				
							
	public static final String CHEAT_STRING = "IDKFA";	// CHEATCODE STRING
	public static final boolean OLDDATA = true;		// TRUE = SAVE 2X OR 3X
	
	public static final int TIME_TITLE = 2000,
							TIME_SHOW_SCORE = 1500,
							TIME_SHOW_COMBO = 3000,
							TIME_SHOW_SUPERMODE = 3000,
							TIME_SHOW_LEVEL = 3000;	
	
 	/**
 	 * One entry per item row, 17 in all, matching the 17 rows of help and stat.
 	 */
 	public static int[]	itemSpeed = {0,0,350,500,500,700,550,900,550,800,800,1200,1400,1400,1400,1400,1400}; 
	public static final int TIME_FIREPOST = 800;
	public static final String STR_ACTIVATION = "STR0"; 
	
	public static final int TIME_DETONATION = 5;
	/**
	 * Not final because Init replaces both; for example a width of 1024 gives STAGE 12 while
	 * TIME_EXPLOSION stays 8.
	 */
	public static int STAGE = 6, TIME_EXPLOSION = 8;
	/**
	 * Rows are indexed like itemSpeed but are not of equal length: row 2 has 12 entries and the
	 * others 7. In stat, row 2 likewise differs from the rest.
	 */
	public static int [][]help= //качество, скорость, анимация
	{ 
		{4,9,10,11,12,13,14},				// 0 Жабульник
		{4,9,10,11,12,13,14},				// 1 Крокодил
		{4,15,9,16,10,17,11,18,12,13,19,14},// 2 Лава                 
		{4,9,10,11,12,13,14},				// 3 Апельсин 
		{4,9,10,11,12,13,14},				// 4 Ежевика                 
		{4,9,10,11,12,13,14},				// 5 Стрелка                 
		{4,9,10,11,12,13,14},				// 6 Оборотень               
		{4,9,10,11,12,13,14},				// 7 Черная дыра            
		{4,9,10,11,12,13,14},				// 8 Волна
		{4,9,10,11,12,13,14},				// 9 Времени
		{4,9,10,11,12,13,14},				// 10 Ночь 
		{4,9,10,11,12,13,14},				// 11 Возврат 
		{4,9,10,11,12,13,14},				// 12 Взрыв                 
		{4,9,10,11,12,13,14},				// 13 Пеленка               
		{4,9,10,11,12,13,14},				// 14 Пиктограммы           
		{4,9,10,11,12,13,14},				// 15 Интеллект             
		{4,9,10,11,12,13,14}				// 16 Пауза                 
	},stat=
	{ 
		{15,16,17},                        // 0 
		{15,16,17},                        // 1 
		{20,21,22},                        // 2
		{15,16,17},                        // 3             
		{15,16,17},                        // 4
		{15,16,17},                        // 5          
		{15,16,17},                        // 6        
		{15,16,17},                        // 7           
		{15,16,17},                        // 8          
		{15,16,17},                        // 9          
		{15,16,17},                        // 10
		{15,16,17},                        // 11
		{15,16,17},                        // 12        
		{15,16,17},                        // 13            
		{15,16,17},                        // 14                                   
		{15,16,17},                        // 15           
		{15,16,17}                         // 16           
	};
	/**
	 * Sine sampled in 20 steps of 18 degrees and scaled by 1024: index 5 gives 1024, index 15
	 * gives -1024, and 1024·sin 18° ≈ 316 at index 1. Negative values are rounded one further
	 * down.
	 */
	public static final int[] sin =	
	{
		0,    316,    601,    828,    973,   1024,
		973,    828,    601,    316,      0,   -317,
		-602,   -829,   -974,  -1024,   -974,   -829,
		-602,   -317	
	};
	/**
	 * Stays null until setData runs, so calling var before that throws NullPointerException.
	 */
	private static int[] data;
	
	/**
	 * Засунуть массив дданных с уникальным номером уровня
	 * @param aData
	 */
	public static void setData(final int[] aData)
	{
		// A null aData fails here. The element-by-element copy means later changes to the caller's
		// array do not reach data.
		final int lSize = aData.length;
		data = new int[lSize];
		for (int i = 0; i < lSize; i++) 
			data[i] = aData[i];
	}
	
	public static final int var( int i ) 
	{
		// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
		return data[ i ];	
	}
    
    public static void Init()
    {
		HD = AppCtrl.HD;

        // Branches are tested in order and the first match wins. Widths below 480, 961 to 1023 and
        // 1025 to 1099 match none and leave every field as it was, including values from an
        // earlier call, since nothing is reset.
        if( GameView.Width >= 480 && GameView.Width < 800 )
        {
        	// Only this branch changes TIME_EXPLOSION and Match3Board.processDelayMin, and it
        	// keeps otstupNeLezet at its current value.
        	TIME_EXPLOSION = 5;
        	Match3Board.processDelayMin = 100;
			STAGE = 10;
			dConst.globusID[0] = 152;
			dConst.globusID[1] = 151;
			dConst.suppID = 19;
			dConst.strelkiID[0] = 137;
			dConst.strelkiID[1] = 138;
			dConst.strelkiPos[0] = 2;
			dConst.strelkiPos[1] = 10;
			dConst.AWARD_BOX_MINUS_KUB = 58;		
			dConst.AWARD_BOX_SDVIG = 17;		
        }
        else if( GameView.Width >= 800 && GameView.Width < 900 ) {
            STAGE = 11;
    		otstupNeLezet = 3;
    		dConst.globusID[0] = 137;
        	dConst.globusID[1] = 151;
        	dConst.suppID = 18;
    		dConst.strelkiID[0] = 152;
        	dConst.strelkiID[1] = 138;
        	dConst.strelkiPos[0] = 5;
    		dConst.strelkiPos[1] = 14;
    		dConst.AWARD_BOX_MINUS_KUB = 76;		
    		dConst.AWARD_BOX_SDVIG = 22;		
    	}
        else if( GameView.Height == 540 && GameView.Width >= 880 && GameView.Width <= 960 ) {
            STAGE = 14;
    		otstupNeLezet = 3;
    		dConst.globusID[0] = 137;
        	dConst.globusID[1] = 151;
        	dConst.suppID = 18;
    		dConst.strelkiID[0] = 152;
        	dConst.strelkiID[1] = 138;
        	dConst.strelkiPos[0] = 5;
    		dConst.strelkiPos[1] = 14;
    		dConst.AWARD_BOX_MINUS_KUB = 76;		
    		dConst.AWARD_BOX_SDVIG = 22;		
    		STRELKI_PUZZ_SDVIG = -9;		
    	}
        else if( GameView.Width == 1024 ) {
            STAGE = 12;
    		otstupNeLezet = 3;
    		dConst.globusID[0] = 147;
        	dConst.globusID[1] = 146;
        	dConst.suppID = 18;
    		dConst.strelkiID[0] = 138;
        	dConst.strelkiID[1] = 137;
        	dConst.strelkiPos[0] = 5;
    		dConst.strelkiPos[1] = 13;
    		dConst.AWARD_BOX_MINUS_KUB = 76;		
    		dConst.AWARD_BOX_SDVIG = 22;		
    	}
        else if( GameView.Width >= 1100 )
        {
            STAGE = 16;
    		otstupNeLezet = 3;
    		dConst.globusID[0] = 147;
        	dConst.globusID[1] = 146;
        	dConst.suppID = 18;
    		dConst.strelkiID[0] = 138;
        	dConst.strelkiID[1] = 137;
        	dConst.strelkiPos[0] = 6;
    		dConst.strelkiPos[1] = 20;
    		dConst.AWARD_BOX_MINUS_KUB = 76;		
    		dConst.AWARD_BOX_SDVIG = 22;		
        }
    }
}
