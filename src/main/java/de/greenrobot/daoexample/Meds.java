/*
 * Plain holder for one row of the MEDS table. MedsDao fills it from a cursor through the full
 * constructor or the setters, and reads it back through the getters when it binds insert and
 * update statements.
 */
package de.greenrobot.daoexample;

/**
 * Entity mapped to table MEDS.
 */
public class Meds {

    /**
     * Row key; stays null until the entity is inserted, after which MedsDao writes the new row id
     * back here.
     */
    private Long id;
    private String Meds_id;
    private String Meds_chinese;
    private String Meds_hesd;
    private String Meds_pinyin;
    private String Meds_english;
    private String Meds_server_id;

    public Meds() {
    }

    /**
     * Sets only the key and leaves all six text fields null, which MedsDao then stores as SQL
     * NULL.
     */
    public Meds(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the MEDS column order that MedsDao.readEntity reads from the
     * cursor.
     */
    public Meds(Long id, String Meds_id, String Meds_chinese, String Meds_hesd, String Meds_pinyin, String Meds_english, String Meds_server_id) {
        this.id = id;
        this.Meds_id = Meds_id;
        this.Meds_chinese = Meds_chinese;
        this.Meds_hesd = Meds_hesd;
        this.Meds_pinyin = Meds_pinyin;
        this.Meds_english = Meds_english;
        this.Meds_server_id = Meds_server_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMeds_id() {
        return Meds_id;
    }

    public void setMeds_id(String Meds_id) {
        this.Meds_id = Meds_id;
    }

    public String getMeds_chinese() {
        return Meds_chinese;
    }

    public void setMeds_chinese(String Meds_chinese) {
        this.Meds_chinese = Meds_chinese;
    }

    public String getMeds_hesd() {
        return Meds_hesd;
    }

    public void setMeds_hesd(String Meds_hesd) {
        this.Meds_hesd = Meds_hesd;
    }

    public String getMeds_pinyin() {
        return Meds_pinyin;
    }

    public void setMeds_pinyin(String Meds_pinyin) {
        this.Meds_pinyin = Meds_pinyin;
    }

    public String getMeds_english() {
        return Meds_english;
    }

    public void setMeds_english(String Meds_english) {
        this.Meds_english = Meds_english;
    }

    public String getMeds_server_id() {
        return Meds_server_id;
    }

    public void setMeds_server_id(String Meds_server_id) {
        this.Meds_server_id = Meds_server_id;
    }

}
