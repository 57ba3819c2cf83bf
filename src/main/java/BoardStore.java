/*
 * Holds one table of 50 Text slots per language and a lookup from level number to index, both in
 * static Hashtables that register fills. Call register before getTable or getIndex, because until
 * then both maps are empty and every lookup finds nothing.
 */
import java.util.Hashtable;

public final class  BoardStore{
	private static Hashtable indexMap  = new Hashtable();
	
	/**
	 * Keyed by the value of each language's Text constant in GameView; each value is a Text[50]
	 * array whose slots start out null.
	 */
	private static  Hashtable tables  = new Hashtable();
	/**
	 * Calling this again replaces every language's array with a new empty one, so anything stored
	 * in the old arrays is lost.
	 */
	public static void register(){
		tables.put(GameView.ENGLISH.value, new Text[50]);
		tables.put(GameView.SPANISH.value, new Text[50]);
		tables.put(GameView.FRENCH.value, new Text[50]);
		tables.put(GameView.GERMAN.value, new Text[50]);
		// Keys 0 through 49 each map to the same number, so getIndex(7) returns 7.
		indexMap.put(new Integer(0), new Integer(0));
		indexMap.put(new Integer(1), new Integer(1));
		indexMap.put(new Integer(2), new Integer(2));
		indexMap.put(new Integer(3), new Integer(3));
		indexMap.put(new Integer(4), new Integer(4));
		indexMap.put(new Integer(5), new Integer(5));
		indexMap.put(new Integer(6), new Integer(6));
		
		indexMap.put(new Integer(7), new Integer(7));
		indexMap.put(new Integer(8), new Integer(8));
		indexMap.put(new Integer(9), new Integer(9));
		indexMap.put(new Integer(10), new Integer(10));
		indexMap.put(new Integer(11), new Integer(11));
		indexMap.put(new Integer(12), new Integer(12));
		indexMap.put(new Integer(13), new Integer(13));

		indexMap.put(new Integer(14), new Integer(14));
		indexMap.put(new Integer(15), new Integer(15));
		indexMap.put(new Integer(16), new Integer(16));
		indexMap.put(new Integer(17), new Integer(17));
		indexMap.put(new Integer(18), new Integer(18));
		indexMap.put(new Integer(19), new Integer(19));
		indexMap.put(new Integer(20), new Integer(20));
		
		indexMap.put(new Integer(21), new Integer(21));
		indexMap.put(new Integer(22), new Integer(22));
		indexMap.put(new Integer(23), new Integer(23));
		indexMap.put(new Integer(24), new Integer(24));
		indexMap.put(new Integer(25), new Integer(25));
		indexMap.put(new Integer(26), new Integer(26));
		indexMap.put(new Integer(27), new Integer(27));
		
		indexMap.put(new Integer(28), new Integer(28));
		indexMap.put(new Integer(29), new Integer(29));
		indexMap.put(new Integer(30), new Integer(30));
		indexMap.put(new Integer(31), new Integer(31));
		indexMap.put(new Integer(32), new Integer(32));
		indexMap.put(new Integer(33), new Integer(33));
		indexMap.put(new Integer(34), new Integer(34));
		indexMap.put(new Integer(35), new Integer(35));
		indexMap.put(new Integer(36), new Integer(36));
		indexMap.put(new Integer(37), new Integer(37));
		indexMap.put(new Integer(38), new Integer(38));
		indexMap.put(new Integer(39), new Integer(39));
		indexMap.put(new Integer(40), new Integer(40));
		indexMap.put(new Integer(41), new Integer(41));
		indexMap.put(new Integer(42), new Integer(42));
		indexMap.put(new Integer(43), new Integer(43));
		indexMap.put(new Integer(44), new Integer(44));
		indexMap.put(new Integer(45), new Integer(45));
		indexMap.put(new Integer(46), new Integer(46));
		indexMap.put(new Integer(47), new Integer(47));
		indexMap.put(new Integer(48), new Integer(48));
		indexMap.put(new Integer(49), new Integer(49));
	}
	
	/**
	 * Returns the stored array itself, so a write into one slot is seen by every later caller for
	 * that language; a key with no table returns null.
	 */
	public final static  Text[] getTable(Text key) {
		return (Text[])tables.get(key.value);
	}

	
	/**
	 * A fresh Integer finds the entry because Integer compares by value. A level outside 0–49 has
	 * no entry, so the cast gives null and intValue throws NullPointerException.
	 */
	public static final int getIndex(int level){
		return ((Integer) indexMap.get(new Integer(level))).intValue();
		
		
	}
	
}
