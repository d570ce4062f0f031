/*
 * Models an order with an id, creation date, file count, status code and a local flag. Status
 * codes are turned into display text from string resources, and the date is formatted through
 * DateTimeHelper. The constructor sets only the local flag and file count.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.R;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.DateTimeHelper;

import java.io.Serializable;

public class OrderPhoto implements Serializable {
    private String _id ;
    private String created_at;
    /**
     * These are final instance fields initialized with constants, so they are constant variables
     * and can be used as switch case labels.
     */
    public final int STATUS_PENDING = 1 ;
    public final int STATUS_PROCESSING = 2 ;
    public final int STATUS_COMPLETED = 3 ;
    /**
     * Starts at 0, which is not one of the STATUS_ values; getOrderStatusString shows it as
     * pending.
     */
    private int status = 0;
    private boolean mIsLocalOrder = false;
    private long total_files;

    /**
     * Sets only the local flag and file count; id and created_at stay null, so getOrderDate gets a
     * null date.
     */
    public OrderPhoto(boolean isLocal , long size){
        this.mIsLocalOrder = isLocal;
        this.total_files = size;
    }

    public String getId(){
        return  _id;
    }

    public String getOrderDate(){
        return DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(created_at);
    }

    public int getOrderStatus(){
        return status;
    }

    public boolean isLocalOrder(){
        return mIsLocalOrder;
    }

    public long getCount(){
        return total_files;
    }

    /**
     * Processing and completed have their own strings; every other code, including 0, 1 and
     * unknown values, falls to default and gets the pending string.
     */
    public String getOrderStatusString(){
        String status_str = null;
        switch (status){
            case STATUS_PROCESSING :
                status_str = AppController.sharedInstance().getString(R.string.status_processing);
                break;
            case STATUS_COMPLETED :
                status_str = AppController.sharedInstance().getString(R.string.status_completed);
                break;
            default:
                status_str = AppController.sharedInstance().getString(R.string.status_pending);
        }
        return status_str;
    }
}
