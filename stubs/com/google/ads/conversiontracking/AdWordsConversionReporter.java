// Stand-in for the AdWords conversion reporter: nothing is sent; each report is kept in reports as
// {conversionId, label, value, repeatable}.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
    public static final List<String[]> reports = new ArrayList<>();

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        reports.add(new String[]{conversionId, label, value, String.valueOf(isRepeatable)});
    }
}
