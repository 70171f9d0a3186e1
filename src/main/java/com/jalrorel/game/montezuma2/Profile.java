/*
 * Stores a player profile and converts it to and from a byte array through DataBuffer. getData
 * writes the fields in a fixed order, and the byte[] constructor reads them back in that same
 * order. Adding, removing or reordering a field must change both places, or older saved data will
 * be misread.
 */
package com.jalrorel.game.montezuma2;

public class Profile {
    public String name;
    public String ID;
    public int sex;
    public int gameMode;
	public String login;
	public String parol;
	public boolean isReg;
	public boolean awardNadoSlat;
    public int recordIDadventure;
    public int recordIDsurvival;
    public int recordIDpuzzle;

    public Profile(String name, int sex)
    {
        this.name = name;
        // The ID comes from GameUtil.getRandom(100000) and is stored as decimal text; nothing here
        // stops two profiles from sharing one.
        this.ID = (new Integer(GameUtil.getRandom(100000))).toString();
        this.sex = sex;
        this.gameMode = Game.GM_QUEST;

		// New profiles start unregistered, with "-" as login and parol and -1 for every record ID.
		this.login = "-";
		this.parol = "-";
		isReg = false;
		awardNadoSlat = false;
        this.recordIDadventure = -1;
        this.recordIDsurvival = -1;
        this.recordIDpuzzle = -1;
    }

    public Profile(byte[] data)
    {
        DataBuffer db = new DataBuffer(data);
        this.name = db.readString();
        this.ID = db.readString();
        this.sex = db.read();
        this.gameMode = db.read();
		this.login = db.readString();
		this.parol = db.readString();
		isReg = db.readBoolean();
		awardNadoSlat = db.readBoolean();
        this.recordIDadventure = db.readInt();
        this.recordIDsurvival = db.readInt();
        this.recordIDpuzzle = db.readInt();
    }

    public byte[] getData()
    {
        DataBuffer db = new DataBuffer(318);
        db.write(this.name);
        db.write(this.ID);
        // sex and gameMode are written as single bytes, so values outside a byte's range do not
        // survive the round trip.
        db.write((byte)this.sex);
        db.write((byte)this.gameMode);
		db.write(this.login);        
		db.write(this.parol);
		db.write(this.isReg);
		db.write(this.awardNadoSlat);
        db.write(this.recordIDadventure);
        db.write(this.recordIDsurvival);
        db.write(this.recordIDpuzzle);
        return db.getData();
    }
}
