/*
 * Holds one setting that the app or the server can write; a local write pins the value, so server
 * writes are dropped with a warning until setLocalSetted(false) clears the pin.
 */
package cn.rongcloud.rtc.config;

import android.util.Log;

public class RongConfigField<T> {
    private static final String TAG = "RongConfigField";

    private boolean localSetted = false;

    T value;

    private RongConfigField(T value){
        this.value = value;
    }

    public static <E> RongConfigField create(E value){
        RongConfigField<E> field = new RongConfigField<>(value);
        return field;
    }

    public T getValue(){
        return value;
    }

    public boolean isLocalSetted() {
        return localSetted;
    }

    public void setLocalSetted(boolean localSetted) {
        this.localSetted = localSetted;
    }

    public synchronized void setLocalValue(T value){
        localSetted = true;
        this.value = value;
    }

    /**
     * Shares the lock with setLocalValue, so the pin check and the assignment cannot interleave
     * with a local write.
     */
    public synchronized void setServerValue(T value){
        if (!localSetted) {
            this.value = value;
        }else {
            Log.w(TAG,"local value has already set " + value);
        }
    }


}
