/*
 * Plain holder for one pills row, registered with PillsDao in DaoSession. The full constructor and
 * the setters fill it and the getters read it; no field is checked or converted along the way.
 */
package de.greenrobot.daoexample;

/**
 * Entity mapped to table PILLS.
 */
public class Pills {

    /**
     * Long key, null on a fresh instance built with the no-argument constructor.
     */
    private Long id;
    private String user_pill_index;
    private String pill_name;
    private String local_id;
    /**
     * Held as an Integer, while Meds keeps its own Meds_id as a String.
     */
    private Integer Meds_id;
    private Integer syn_sign;
    private String Meds_pid;

    public Pills() {
    }

    /**
     * Sets only the key; the other six fields stay null.
     */
    public Pills(Long id) {
        this.id = id;
    }

    /**
     * Takes all seven fields in declaration order; passing null for an argument leaves that field
     * unset.
     */
    public Pills(Long id, String user_pill_index, String pill_name, String local_id, Integer Meds_id, Integer syn_sign, String Meds_pid) {
        this.id = id;
        this.user_pill_index = user_pill_index;
        this.pill_name = pill_name;
        this.local_id = local_id;
        this.Meds_id = Meds_id;
        this.syn_sign = syn_sign;
        this.Meds_pid = Meds_pid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUser_pill_index() {
        return user_pill_index;
    }

    public void setUser_pill_index(String user_pill_index) {
        this.user_pill_index = user_pill_index;
    }

    public String getPill_name() {
        return pill_name;
    }

    public void setPill_name(String pill_name) {
        this.pill_name = pill_name;
    }

    public String getLocal_id() {
        return local_id;
    }

    public void setLocal_id(String local_id) {
        this.local_id = local_id;
    }

    public Integer getMeds_id() {
        return Meds_id;
    }

    public void setMeds_id(Integer Meds_id) {
        this.Meds_id = Meds_id;
    }

    public Integer getSyn_sign() {
        return syn_sign;
    }

    public void setSyn_sign(Integer syn_sign) {
        this.syn_sign = syn_sign;
    }

    public String getMeds_pid() {
        return Meds_pid;
    }

    public void setMeds_pid(String Meds_pid) {
        this.Meds_pid = Meds_pid;
    }

}
