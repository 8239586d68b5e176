package com.example.bletohud.bleDevice.recevie;

/**
 * Plain holder for the HUD's answer to one firmware upgrade chunk: the chunk count, the chunk
 * number and its state (0 = good).
 */
public class OTAInfo {
    /**
     * Total and num are unsigned 16-bit, num counting from 1: 5000 bytes in 4096-byte chunks give
     * total 2, then num 1 and 2.
     */
    int total;
    int num;
    int state;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
