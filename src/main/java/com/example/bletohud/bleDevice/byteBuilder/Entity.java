/*
 * Holds one command argument as it passes through CommandBuilder. The value, type code and width
 * are set at construction, and encodeArgs later writes back the encoded bytes and an optional
 * length prefix.
 */
package com.example.bletohud.bleDevice.byteBuilder;

public class Entity {
    public Object args;
    /**
     * CommandBuilder.encodeArgs reads this type code to choose the encoding; it consults
     * argsLength only for type 1.
     */
    public int argsType;
    public int argsLength;
    public byte[] argsBytes;
    /**
     * Width of the length prefix. When it is left at 0, no prefix is produced and attachLentBytes
     * stays null.
     */
    public int attachLent;
    public byte[] attachLentBytes;

    public Entity(int type, int length,Object object) {
        this.argsType=type;
        this.argsLength=length;
        this.args=object;
    }

    public int getAttachLent() {
        return attachLent;
    }

    public void setAttachLent(int attachLent) {
        this.attachLent = attachLent;
    }

    public byte[] getAttachLentBytes() {
        return attachLentBytes;
    }

    public void setAttachLentBytes(byte[] attachLentBytes) {
        this.attachLentBytes = attachLentBytes;
    }


    public void setArgs(Object args) {
        this.args = args;
    }

    public int getArgsType() {
        return argsType;
    }

    public void setArgsType(int argsType) {
        this.argsType = argsType;
    }

    public int getArgsLength() {
        return argsLength;
    }

    public void setArgsLength(int argsLength) {
        this.argsLength = argsLength;
    }

    public byte[] getArgsBytes() {
        return argsBytes;
    }

    public void setArgsBytes(byte[] argsBytes) {
        this.argsBytes = argsBytes;
    }


    public Object getArgs() {
        return args;
    }
}
