package miband.heartrate;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is used for storing heart rate results and get there average
 * value. Heart rate is a delicate parameter and we shouldn't depend on one, single
 * result.
 */
public class HeartRateList extends ArrayList<Integer> {

    HeartRateMeasuredListener listener;

    public void setAverageListener(HeartRateMeasuredListener listener){
        this.listener = listener;
    }

    @Override
    public boolean add(Integer object) {
        // Values of zero or below are rejected and never reach the listener.
        if(object > 0) {
            boolean result = super.add(object);
            listener.heartRateMeasured(object);
            // The eighth accepted value reports an average and empties the list for the next
            // batch.
            if (this.size() > 7) {
                listener.heartRateAverageMeasured(getAverage());
                this.clear();
            }
            return result;
        } else {
            return false;
        }
    }

    private int getAverage(){
        int sum = 0;
        int maxValue = Collections.max(this);

        for (Integer i:this) {
            sum += i;
        }

        // The single highest reading is dropped, so eight readings average over seven; seven at 70
        // plus one at 90 gives 490 / 7 = 70.
        sum -= maxValue;

        return sum / (this.size() - 1);
    }
}
