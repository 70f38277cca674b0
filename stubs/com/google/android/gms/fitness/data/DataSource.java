// Stand-in for a Google Fit data source: the app, name, data type and kind of the source.
package com.google.android.gms.fitness.data;

public class DataSource {
    public static final int TYPE_RAW = 0;

    private String appPackageName;
    private String name;
    private DataType dataType;
    private int type;

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public static class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(String packageName) {
            source.appPackageName = packageName;
            return this;
        }

        public Builder setName(String name) {
            source.name = name;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        /**
         * This build does no checks; the library throws when the data type or the source type is
         * unset, while here the type defaults to TYPE_RAW.
         */
        public DataSource build() {
            return source;
        }
    }
}
