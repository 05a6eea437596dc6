/*
 * Maps Meds objects to rows of the MEDS table for the DAO base class. Properties gives each field
 * its column index and name, and createTable and dropTable manage the table. bindValues copies an
 * entity into a prepared statement, while readKey and the two readEntity methods turn a cursor row
 * back into a key or an entity. All of these share one column order, so Properties ordinal N is
 * cursor column offset+N and statement parameter N+1. After an insert the base class calls
 * updateKeyAfterInsert so the new row id lands in the entity.
 */
package de.greenrobot.daoexample;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table MEDS.
*/
public class MedsDao extends AbstractDao<Meds, Long> {

    public static final String TABLENAME = "MEDS";

    /**
     * Properties of entity Meds.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used for both reading and binding; the true
         * flag marks id as the primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Meds_id = new Property(1, String.class, "Meds_id", false, "MEDS_ID");
        public final static Property Meds_chinese = new Property(2, String.class, "Meds_chinese", false, "MEDS_CHINESE");
        public final static Property Meds_hesd = new Property(3, String.class, "Meds_hesd", false, "MEDS_HESD");
        public final static Property Meds_pinyin = new Property(4, String.class, "Meds_pinyin", false, "MEDS_PINYIN");
        public final static Property Meds_english = new Property(5, String.class, "Meds_english", false, "MEDS_ENGLISH");
        public final static Property Meds_server_id = new Property(6, String.class, "Meds_server_id", false, "MEDS_SERVER_ID");
    };


    public MedsDao(DaoConfig config) {
        super(config);
    }
    
    public MedsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MEDS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: id
                "\"MEDS_ID\" TEXT," + // 1: Meds_id
                "\"MEDS_CHINESE\" TEXT," + // 2: Meds_chinese
                "\"MEDS_HESD\" TEXT," + // 3: Meds_hesd
                "\"MEDS_PINYIN\" TEXT," + // 4: Meds_pinyin
                "\"MEDS_ENGLISH\" TEXT," + // 5: Meds_english
                "\"MEDS_SERVER_ID\" TEXT);"); // 6: Meds_server_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEDS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Meds entity) {
        // The statement may be reused, so old bindings are cleared first; any parameter skipped
        // below for a null field is then NULL instead of a value left from the previous entity.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, so SQLite picks the next row id through
        // AUTOINCREMENT.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Statement parameters are 1-based, one above the Properties ordinal: Meds_id has ordinal
        // 1 and is bound at parameter 2.
        String Meds_id = entity.getMeds_id();
        if (Meds_id != null) {
            stmt.bindString(2, Meds_id);
        }
 
        String Meds_chinese = entity.getMeds_chinese();
        if (Meds_chinese != null) {
            stmt.bindString(3, Meds_chinese);
        }
 
        String Meds_hesd = entity.getMeds_hesd();
        if (Meds_hesd != null) {
            stmt.bindString(4, Meds_hesd);
        }
 
        String Meds_pinyin = entity.getMeds_pinyin();
        if (Meds_pinyin != null) {
            stmt.bindString(5, Meds_pinyin);
        }
 
        String Meds_english = entity.getMeds_english();
        if (Meds_english != null) {
            stmt.bindString(6, Meds_english);
        }
 
        String Meds_server_id = entity.getMeds_server_id();
        if (Meds_server_id != null) {
            stmt.bindString(7, Meds_server_id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns begin in the cursor row; with offset 0 the key
        // is column 0, with offset 4 it is column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Meds readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a SQL NULL becomes a null field rather than
        // an empty string or zero; with offset 2, for example, Meds_english is read from column 7.
        Meds entity = new Meds( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Meds_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Meds_chinese
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Meds_hesd
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Meds_pinyin
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Meds_english
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // Meds_server_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Meds entity, int offset) {
        // Fills an existing instance in place with the same column mapping as the constructor
        // path, overwriting every field, including with nulls.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMeds_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMeds_chinese(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMeds_hesd(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMeds_pinyin(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMeds_english(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMeds_server_id(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Meds entity, long rowId) {
        // Copies the row id produced by the insert into the entity, so it has a key for later
        // updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Meds entity) {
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
