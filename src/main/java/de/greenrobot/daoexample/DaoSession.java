/*
 * Builds one session over a SQLite database that holds a DAO for each of the nine entity types and
 * hands them out through getters. The constructor copies each shared DaoConfig from the caller's
 * map and gives the copy an identity scope of the requested type. It then builds the DAO on that
 * copy, with this session as owner, and registers the DAO under its entity class. clear() empties
 * those per-session identity scopes, so entities cached by one session are not shared with another
 * session built from the same map.
 */
package de.greenrobot.daoexample;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the DAO configs, each holding the identity scope its DAO uses, which
     * is why clear() goes through these fields and not through the map.
     */
    private final DaoConfig recordDaoConfig;
    private final DaoConfig cashRecordDaoConfig;
    private final DaoConfig reminderDaoConfig;
    private final DaoConfig reminder_DosageDaoConfig;
    private final DaoConfig timeDaoConfig;
    private final DaoConfig medsDaoConfig;
    private final DaoConfig checkPointsDaoConfig;
    private final DaoConfig pillsDaoConfig;
    private final DaoConfig myReminderDaoConfig;

    private final RecordDao recordDao;
    private final CashRecordDao cashRecordDao;
    private final ReminderDao reminderDao;
    private final Reminder_DosageDao reminder_DosageDao;
    private final timeDao timeDao;
    private final MedsDao medsDao;
    private final CheckPointsDao checkPointsDao;
    private final PillsDao pillsDao;
    private final MyReminderDao myReminderDao;

    /**
     * The map must hold a config for each of the nine DAO classes used below; a missing entry
     * makes get return null and the following clone call throw a NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up on the next line private to this session, since
        // the map's configs are shared by every session made from it.
        recordDaoConfig = daoConfigMap.get(RecordDao.class).clone();
        recordDaoConfig.initIdentityScope(type);

        cashRecordDaoConfig = daoConfigMap.get(CashRecordDao.class).clone();
        cashRecordDaoConfig.initIdentityScope(type);

        reminderDaoConfig = daoConfigMap.get(ReminderDao.class).clone();
        reminderDaoConfig.initIdentityScope(type);

        reminder_DosageDaoConfig = daoConfigMap.get(Reminder_DosageDao.class).clone();
        reminder_DosageDaoConfig.initIdentityScope(type);

        timeDaoConfig = daoConfigMap.get(timeDao.class).clone();
        timeDaoConfig.initIdentityScope(type);

        medsDaoConfig = daoConfigMap.get(MedsDao.class).clone();
        medsDaoConfig.initIdentityScope(type);

        checkPointsDaoConfig = daoConfigMap.get(CheckPointsDao.class).clone();
        checkPointsDaoConfig.initIdentityScope(type);

        pillsDaoConfig = daoConfigMap.get(PillsDao.class).clone();
        pillsDaoConfig.initIdentityScope(type);

        myReminderDaoConfig = daoConfigMap.get(MyReminderDao.class).clone();
        myReminderDaoConfig.initIdentityScope(type);

        // Each DAO is built only after its config has its identity scope, because the DAO receives
        // the config at construction time.
        recordDao = new RecordDao(recordDaoConfig, this);
        cashRecordDao = new CashRecordDao(cashRecordDaoConfig, this);
        reminderDao = new ReminderDao(reminderDaoConfig, this);
        reminder_DosageDao = new Reminder_DosageDao(reminder_DosageDaoConfig, this);
        timeDao = new timeDao(timeDaoConfig, this);
        medsDao = new MedsDao(medsDaoConfig, this);
        checkPointsDao = new CheckPointsDao(checkPointsDaoConfig, this);
        pillsDao = new PillsDao(pillsDaoConfig, this);
        myReminderDao = new MyReminderDao(myReminderDaoConfig, this);

        // Registering maps each entity class to its DAO in the base session, so the session can
        // find the right DAO for an entity from its class.
        registerDao(Record.class, recordDao);
        registerDao(CashRecord.class, cashRecordDao);
        registerDao(Reminder.class, reminderDao);
        registerDao(Reminder_Dosage.class, reminder_DosageDao);
        registerDao(time.class, timeDao);
        registerDao(Meds.class, medsDao);
        registerDao(CheckPoints.class, checkPointsDao);
        registerDao(Pills.class, pillsDao);
        registerDao(MyReminder.class, myReminderDao);
    }
    
    /**
     * Empties the identity scope of each of the nine DAOs, so later loads read rows from the
     * database again instead of handing back cached entity instances.
     */
    public void clear() {
        recordDaoConfig.getIdentityScope().clear();
        cashRecordDaoConfig.getIdentityScope().clear();
        reminderDaoConfig.getIdentityScope().clear();
        reminder_DosageDaoConfig.getIdentityScope().clear();
        timeDaoConfig.getIdentityScope().clear();
        medsDaoConfig.getIdentityScope().clear();
        checkPointsDaoConfig.getIdentityScope().clear();
        pillsDaoConfig.getIdentityScope().clear();
        myReminderDaoConfig.getIdentityScope().clear();
    }

    public RecordDao getRecordDao() {
        return recordDao;
    }

    public CashRecordDao getCashRecordDao() {
        return cashRecordDao;
    }

    public ReminderDao getReminderDao() {
        return reminderDao;
    }

    public Reminder_DosageDao getReminder_DosageDao() {
        return reminder_DosageDao;
    }

    public timeDao getTimeDao() {
        return timeDao;
    }

    public MedsDao getMedsDao() {
        return medsDao;
    }

    public CheckPointsDao getCheckPointsDao() {
        return checkPointsDao;
    }

    public PillsDao getPillsDao() {
        return pillsDao;
    }

    public MyReminderDao getMyReminderDao() {
        return myReminderDao;
    }

}
