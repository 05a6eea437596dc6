/*
 * Defines the greenDAO schema for the pillbox database and, when run as a standalone program,
 * generates the entity and DAO classes from it. main creates one Schema and passes it to each add
 * or Add method in turn. Each of those methods registers one entity with its id and columns. Only
 * after all of them does main call generateAll, so every entity must be added before that call.
 * The String constants supply most column names, and the names chosen here become the getters the
 * adapters call, such as getPill_name() and getMeds_chinese().
 */
package com.lorvitec.pillbox.db;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

/**
 * 创建数据库及表
 */
public class GreenDaoTest {

    //用药记录表
    public static final String TABLE_RECORD = "Record";
    //手动录入
    public static final String TABLE_CASH_RECORD = "Cash_Record";
    //提醒项
    public static final String TABLE_REMINDER = "reminder";

    /**
     * Holds the same text as the entity name that AddTime registers.
     */
    public static final String TABLE_TIME = "time";

    //系统药库
    public static final String TABLE_SYSTEM_MEDICINES = "Meds";

    /**
     * Despite the TABLE_ prefix, this and TABLE_USER_LOCAL_ID are used by AddUserMedchine as
     * column names of the Pills entity, not as table names.
     */
    public static final String TABLE_USER_INDEX = "user_pill_index";
    public static final String TABLE_USER_LOCAL_ID = "local_id";
    public static final String SYN_SIGN = "syn_sign";
    /**
     * PILL_NAME and COL_RECORD_PILLNAME have the same text, and several RECORD and REMINDER pairs,
     * such as the pid and dosage names, match too, so entities built from either produce
     * identically named properties.
     */
    public static final String PILL_NAME = "pill_name";
    public static final String COL_RECORD_PID = "pid";
    public static final String COL_RECORD_PILLNAME = "pill_name";
    public static final String COL_RECORD_COMMENT = "comment";
    public static final String COL_RECORD_DATA = "data";
    /**
     * COL_RECORD_TIME and COL_TIME_STRING are both the text time, which is also the name AddTime
     * gives its entity.
     */
    public static final String COL_RECORD_TIME = "time";
    public static final String COL_RECORD_CURRENTTIME = "current_time";
    public static final String COL_RECORD_SCHEDULE_TIME = "schedule_time";

    public static final String COL_RECORD_DOSAGE = "dosage";

    public static final String COL_RECORD_STATUS = "status";
    public static final String COL_RECORD_TYPE = "type";

    /**
     * Shared by Reminder, Reminder_Dosage and MyReminder, and for dosage and pill also by the time
     * entity.
     */
    public static final String COL_REMINDER_PID = "pid";
    public static final String COL_REMINDER_LOCAL_ID = "localId";
    public static final String COL_REMINDER_PILL = "pill";
    public static final String COL_REMINDER_TIMES = "times";
    public static final String COL_REMINDER_DOSAGE = "dosage";
    public static final String COL_REMINDER_NOTE = "note";
    public static final String COL_REMINDER_TYPE = "type";
    public static final String COL_REMINDER_MEDICINE = "medicine";
    public static final String COL_REMINDER_REPEAT = "repeat";
    public static final String COL_REMINDER_MID = "mid";
    public static final String COL_REMINDER_VERSON = "verson";
    public static final String COL_REMINDER_NET_ID = "net_id";
    public static final String COL_REMINDER_DOSAGEBOX_ID = "dosageindex";
    public static final String COL_REMINDER_UPLOAD = "upload";

    /**
     * Column names for the time entity; AddTime stores those from COL_TIME_HOUR through
     * COL_TIME_REPEAT as ints.
     */
    public static final String COL_TIME_HOUR = "hour";
    public static final String COL_TIME_MINUTE = "minute";
    public static final String COL_TIME_REMINDER_ID = "reminder_id";
    public static final String COL_TIME_REPEAT = "daysofweek";
    public static final String COL_TIME_ENABLE = "enable";
    public static final String COL_TIME_LONG = "time_millis";
    public static final String COL_TIME_STRING = "time";

    /**
     * Column names for the Meds entity; COL_MEDS_ID also names a column of Pills, and COL_MEDS_PID
     * is used only by Pills.
     */
    public static final String COL_MEDS_ID = "Meds_id";
    public static final String COL_MEDS_CHINESE = "Meds_chinese";
    public static final String COL_MEDS_HESD = "Meds_hesd";
    public static final String COL_MEDS_PINYIN = "Meds_pinyin";
    public static final String COL_MEDS_ENGLISH = "Meds_english";
    public static final String COL_MEDS_SERVER_ID = "Meds_server_id";
    public static final String COL_MEDS_PID = "Meds_pid";

    /**
     * AddCheckPoints writes these names as literals with the same text rather than using the
     * constants, so renaming a constant here does not rename the generated property.
     */
    public static final String COL_CHECKPOINTS_DRUG_COUNTS="drug_counts";
    public static final String COL_CHECKPOINTS_DRUG_NAMES="drug_names";
    public static final String COL_CHECKPOINTS_BOXID="boxid";
    public static final String COL_CHECKPOINTS_TIMESTAMP="timestamp";
    public static final String COL_CHECKPOINTS_ENABLED = "enabled";
    public static final String COL_CHECKPOINTS_EATEDFLAG="flag";
    public static final String COL_CHECKPOINTS_NEED_REMINDER = "need_reminder";


    /**
     * 通过命令生成数据到指定目录
     */
    public static void main(String[] args) throws Exception {
        // The number becomes the schema version of the generated code, and the package name is
        // where the entity and DAO classes are written, which is the package the adapters import
        // Meds and Pills from.
        Schema schema = new Schema(1, "de.greenrobot.daoexample");
        addRecord(schema);
        addCashRecord(schema);
        addReminder(schema);
        addReminderDosage(schema);

        AddTime(schema);
        AddSystemMedchine(schema);
        AddCheckPoints(schema);
        AddUserMedchine(schema);
        addMyReminder(schema);

        // The relative path is resolved against the working directory of this run, so run it from
        // the project's root.
        new DaoGenerator().generateAll(schema, "src/main/java");
    }

    /***
     * CheckPoints表
     * @param schema
     */
    public static void AddCheckPoints(Schema schema) {
        // The entity name becomes the generated class name, with a matching CheckPointsDao.
        Entity enty=schema.addEntity("CheckPoints");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        enty.addStringProperty("drug_counts");
        enty.addStringProperty("drug_names");
        enty.addIntProperty("boxid");
        enty.addIntProperty("enabled");
        enty.addIntProperty("flag");
        enty.addIntProperty("need_reminder");
        enty.addLongProperty("timestamp");

    }


    /***
     * 添加手动录入表字段
     * @param schema
     */
    public static void addCashRecord(Schema schema) {

        //CashRecord实际创建表为Cash_Record
        Entity enty = schema.addEntity("CashRecord");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        //用药名称
        enty.addStringProperty(COL_RECORD_PILLNAME);
        //外键,
        enty.addStringProperty(COL_RECORD_PID);
        //自定义名称
        enty.addStringProperty(COL_RECORD_COMMENT);
        //用药数据,兼容多用药
        enty.addStringProperty(COL_RECORD_DATA);
        //用药时间long型
        enty.addLongProperty(COL_RECORD_TIME);
        //确认用药时间，和用药时间为同一值
        enty.addLongProperty(COL_RECORD_CURRENTTIME);
        //提醒时间
        enty.addLongProperty(COL_RECORD_SCHEDULE_TIME);
        //添加药物剂量
        enty.addFloatProperty(COL_RECORD_DOSAGE);
        //确认状态
        enty.addIntProperty(COL_RECORD_STATUS);
        //创建分类
        enty.addIntProperty(COL_RECORD_TYPE);

    }


    /***
     * 添加用药记录表字段
     *
     * @param schema
     */
    public static void addRecord(Schema schema) {
        // Record declares exactly the same ten columns, in the same order and with the same types,
        // as CashRecord in addCashRecord, so the two generated classes have matching getters;
        // changing one list without the other makes them differ.
        Entity enty = schema.addEntity("Record");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        //用药名称
        enty.addStringProperty(COL_RECORD_PILLNAME);
        //外键,
        enty.addStringProperty(COL_RECORD_PID);
        //自定义名称
        enty.addStringProperty(COL_RECORD_COMMENT);
        //用药数据,兼容多用药
        enty.addStringProperty(COL_RECORD_DATA);
        //用药时间long型
        enty.addLongProperty(COL_RECORD_TIME);
        //确认用药时间，和用药时间为同一值
        enty.addLongProperty(COL_RECORD_CURRENTTIME);
        //提醒时间
        enty.addLongProperty(COL_RECORD_SCHEDULE_TIME);
        //添加药物剂量
        enty.addFloatProperty(COL_RECORD_DOSAGE);
        //确认状态
        enty.addIntProperty(COL_RECORD_STATUS);
        //创建分类
        enty.addIntProperty(COL_RECORD_TYPE);


    }

    /***
     * 添加提醒项字段
     *
     * @param schema
     */
    public static void addReminder(Schema schema) {
        Entity enty = schema.addEntity("Reminder");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();

        enty.addStringProperty(COL_REMINDER_PILL);
        enty.addStringProperty(COL_REMINDER_TIMES);
        // Properties without notNull, such as these ints, are generated as nullable boxed types,
        // so a read of an unset column can return null.
        enty.addIntProperty(COL_REMINDER_REPEAT);
        //服药剂量
        enty.addFloatProperty(COL_REMINDER_DOSAGE);
        enty.addStringProperty(COL_REMINDER_NOTE);
        enty.addIntProperty(COL_REMINDER_TYPE);
        enty.addIntProperty(COL_REMINDER_VERSON);
        //外键
        enty.addStringProperty(COL_REMINDER_PID);
        //临时id
        enty.addStringProperty(COL_REMINDER_LOCAL_ID);
        //用药名称
        enty.addStringProperty(COL_REMINDER_MEDICINE);
        //药物ID
        enty.addIntProperty(COL_REMINDER_MID);
        //云id
        enty.addIntProperty(COL_REMINDER_NET_ID);
        //添加是否上传
        enty.addIntProperty(COL_REMINDER_UPLOAD);


    }

    /**
     * Declares the same columns as Reminder in a different order, plus dosageindex, and marks
     * times as notNull, so the generated table declares that column NOT NULL and every inserted
     * row must supply it.
     */
    public static void addReminderDosage(Schema schema) {
        Entity enty = schema.addEntity("Reminder_Dosage");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        enty.addStringProperty(COL_REMINDER_PILL);
        enty.addStringProperty(COL_REMINDER_TIMES).notNull();
        enty.addStringProperty(COL_REMINDER_NOTE);
        enty.addStringProperty(COL_REMINDER_PID);
        enty.addStringProperty(COL_REMINDER_LOCAL_ID);
        enty.addStringProperty(COL_REMINDER_MEDICINE);
        enty.addIntProperty(COL_REMINDER_TYPE);

        enty.addIntProperty(COL_REMINDER_VERSON);
        enty.addIntProperty(COL_REMINDER_REPEAT);
        enty.addIntProperty(COL_REMINDER_MID);
        enty.addIntProperty(COL_REMINDER_NET_ID);
        //添加是否上传
        enty.addIntProperty(COL_REMINDER_UPLOAD);
        //添加药盒定位
        enty.addIntProperty(COL_REMINDER_DOSAGEBOX_ID);
        //添加药物剂量
        enty.addFloatProperty(COL_REMINDER_DOSAGE);
    }

    /**
     * A reduced form of Reminder_Dosage: it keeps pill, the notNull times, note, pid, type,
     * repeat, mid, upload and dosage, but has no localId, medicine, verson, net_id or dosageindex.
     */
    public static void addMyReminder(Schema schema) {
        Entity enty = schema.addEntity("MyReminder");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        enty.addStringProperty(COL_REMINDER_PILL);
        enty.addStringProperty(COL_REMINDER_TIMES).notNull();
        enty.addStringProperty(COL_REMINDER_NOTE);
        enty.addStringProperty(COL_REMINDER_PID);
        enty.addIntProperty(COL_REMINDER_TYPE);
        enty.addIntProperty(COL_REMINDER_REPEAT);
        enty.addIntProperty(COL_REMINDER_MID);
        //添加是否上传
        enty.addIntProperty(COL_REMINDER_UPLOAD);
        //添加药物剂量
        enty.addFloatProperty(COL_REMINDER_DOSAGE);

    }

    /**
     * The entity name is lowercase, so the generated class and DAO are named time and timeDao;
     * dosage and pill reuse the reminder column names.
     */
    public static void AddTime(Schema schema) {
        Entity enty = schema.addEntity("time");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();

        enty.addFloatProperty(COL_REMINDER_DOSAGE);
        enty.addIntProperty(COL_TIME_REMINDER_ID);
        enty.addIntProperty(COL_TIME_HOUR);
        enty.addIntProperty(COL_TIME_MINUTE);
        enty.addIntProperty(COL_TIME_REPEAT);
        enty.addStringProperty(COL_REMINDER_PILL);
        enty.addStringProperty(COL_TIME_STRING);
    }

    public static void AddSystemMedchine(Schema schema) {
        // Apart from the generated id, all six columns are strings, and Meds_chinese and
        // Meds_english are the two that SystemMedsAdapter displays.
        Entity enty = schema.addEntity("Meds");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        enty.addStringProperty(COL_MEDS_ID);
        enty.addStringProperty(COL_MEDS_CHINESE);
        enty.addStringProperty(COL_MEDS_HESD);
        enty.addStringProperty(COL_MEDS_PINYIN);
        enty.addStringProperty(COL_MEDS_ENGLISH);
        enty.addStringProperty(COL_MEDS_SERVER_ID);
    }

    public static void AddUserMedchine(Schema schema) {
        // Pills holds the rows MyListAdapter lists, and that adapter reads pill_name through the
        // generated getPill_name().
        Entity enty = schema.addEntity("Pills");
        // idProperty用 autoincrement 表示自增，然后 primaryKey 表示主键，unique 唯一。
        enty.addIdProperty().autoincrement().primaryKey().unique();
        enty.addStringProperty(TABLE_USER_INDEX);
        //导入药库名称
        enty.addStringProperty(PILL_NAME);
        enty.addStringProperty(TABLE_USER_LOCAL_ID);
        enty.addIntProperty(COL_MEDS_ID);
        enty.addIntProperty(SYN_SIGN);
        //保存需要对应Medsid，找到对应药的详细信息
        enty.addStringProperty(COL_MEDS_PID);
    }
}
