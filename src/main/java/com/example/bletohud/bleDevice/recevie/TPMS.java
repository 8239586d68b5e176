/*
 * Holds five int values as a mutable bean; setters store any int unchecked, and getters return
 * zero until set.
 */
package com.example.bletohud.bleDevice.recevie;

public class TPMS {
    /**
     * These fields have no access modifier, so classes in this package can read and write them
     * without the accessors.
     */
    int POS;
    int ID;
    int KPA;
    int TEMP;
    int VBAT;

    public int getPOS() {
        return POS;
    }

    public void setPOS(int POS) {
        this.POS = POS;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getKPA() {
        return KPA;
    }

    public void setKPA(int KPA) {
        this.KPA = KPA;
    }

    public int getTEMP() {
        return TEMP;
    }

    public void setTEMP(int TEMP) {
        this.TEMP = TEMP;
    }

    public int getVBAT() {
        return VBAT;
    }

    public void setVBAT(int VBAT) {
        this.VBAT = VBAT;
    }
}
