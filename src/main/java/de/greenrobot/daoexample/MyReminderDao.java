/*
 * Maps MyReminder objects to rows of the MY_REMINDER table for the DAO base class. Properties
 * fixes the column order, and createTable and dropTable manage the table. bindValues writes an
 * entity into a prepared statement, and readKey and the two readEntity methods read a cursor row
 * back. TIMES is the one NOT NULL column, so it is the only field bound and read without a null
 * check. Ordinal N is cursor column offset+N and statement parameter N+1, and inserts copy the new
 * row id back through updateKeyAfterInsert.
 */
package de.greenrobot.daoexample;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table MY_REMINDER.
*/
public class MyReminderDao extends AbstractDao<MyReminder, Long> {

    public static final String TABLENAME = "MY_REMINDER";

    /**
     * Properties of entity MyReminder.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * pill, times, note and pid are text columns; type, repeat, mid and upload are Integer
         * fields stored as INTEGER, and dosage is a Float stored as REAL.
         */
        public final static Property Pill = new Property(1, String.class, "pill", false, "PILL");
        public final static Property Times = new Property(2, String.class, "times", false, "TIMES");
        public final static Property Note = new Property(3, String.class, "note", false, "NOTE");
        public final static Property Pid = new Property(4, String.class, "pid", false, "PID");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property Repeat = new Property(6, Integer.class, "repeat", false, "REPEAT");
        public final static Property Mid = new Property(7, Integer.class, "mid", false, "MID");
        public final static Property Upload = new Property(8, Integer.class, "upload", false, "UPLOAD");
        public final static Property Dosage = new Property(9, Float.class, "dosage", false, "DOSAGE");
    };


    public MyReminderDao(DaoConfig config) {
        super(config);
    }
    
    public MyReminderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only TIMES carries NOT NULL, so SQLite rejects a row without it, while every other
        // column may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MY_REMINDER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: id
                "\"PILL\" TEXT," + // 1: pill
                "\"TIMES\" TEXT NOT NULL ," + // 2: times
                "\"NOTE\" TEXT," + // 3: note
                "\"PID\" TEXT," + // 4: pid
                "\"TYPE\" INTEGER," + // 5: type
                "\"REPEAT\" INTEGER," + // 6: repeat
                "\"MID\" INTEGER," + // 7: mid
                "\"UPLOAD\" INTEGER," + // 8: upload
                "\"DOSAGE\" REAL);"); // 9: dosage
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MY_REMINDER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MyReminder entity) {
        // Clearing old bindings first means every field skipped below for being null goes in as
        // SQL NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pill = entity.getPill();
        if (pill != null) {
            stmt.bindString(2, pill);
        }
        // There is no null check here, so times must be set before an insert or update: Android's
        // bindString throws IllegalArgumentException when given null.
        stmt.bindString(3, entity.getTimes());
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(4, note);
        }
 
        String pid = entity.getPid();
        if (pid != null) {
            stmt.bindString(5, pid);
        }
 
        // The Integer is widened to long for bindLong, and getInt reads it back from column
        // offset+5.
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Integer repeat = entity.getRepeat();
        if (repeat != null) {
            stmt.bindLong(7, repeat);
        }
 
        Integer mid = entity.getMid();
        if (mid != null) {
            stmt.bindLong(8, mid);
        }
 
        Integer upload = entity.getUpload();
        if (upload != null) {
            stmt.bindLong(9, upload);
        }
 
        // Widening the Float to double is exact, and getFloat narrows the stored double back, so
        // the value returns unchanged; for example, 1.5 reads back as 1.5.
        Float dosage = entity.getDosage();
        if (dosage != null) {
            stmt.bindDouble(10, dosage);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key from column offset+0, returning null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MyReminder readEntity(Cursor cursor, int offset) {
        // Column 2 (times) skips the isNull check because the table forbids NULL there, while
        // every other column maps SQL NULL to a null field; with offset 3, for example, dosage is
        // read from column 12.
        MyReminder entity = new MyReminder( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pill
            cursor.getString(offset + 2), // times
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // note
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // repeat
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // mid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // upload
            cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9) // dosage
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MyReminder entity, int offset) {
        // Applies the same mapping as the constructor path to an existing instance; every setter
        // runs, so a NULL column clears that field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPill(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimes(cursor.getString(offset + 2));
        entity.setNote(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setRepeat(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setMid(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpload(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDosage(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MyReminder entity, long rowId) {
        // Stores the new row id in the entity so it can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MyReminder entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
