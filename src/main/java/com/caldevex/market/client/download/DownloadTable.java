package com.caldevex.market.client.download;

import android.provider.BaseColumns;

public class DownloadTable implements BaseColumns {

        /**
         * The name of the table for Download items.
         */
        public static final String TABLE_NAME = "downloads";
        /**
         * 记录id
         */
        public static final String COLUMN_ID = "_id";
        /**
         * Column names for the Download table.
         *
         */

        /**
         * 程序名称
         */
        public static final String COLUMN_TITLE = "title";

        /**
         * 程序图标
         */
        public static final String COLUMN_ICON = "icon";
        /**
         * 程序id
         */
        public static final String COLUMN_APPID = "appid";
        /**
         * 程序下载地址
         */
        public static final String COLUMN_URL = "url";


        /**
         * 程序文件路径
         */
        public static final String COLUMN_FILEPATH = "filepath";

        public static final String COLUMN_FILETYPE = "filetype";

        public static final String COLUMN_OFFSET = "offset";

        public static final String COLUMN_FILESIZE = "filesize";
        /**
         * 程序包名
         */
        public static final String COLUMN_FILEPACKAGE = "filepackage";

        public static final String COLUMN_FILEMD5 = "filemd5";

        /**
         * 程序版本码
         */
        public static final String COLUMN_FILEVCODE = "filevcode";
        /**
         * 程序版本号
         */
        public static final String COLUMN_FILEVERSION = "fileversion";
        /**
         * 状态标示
         */
        public static final String COLUMN_STATUS = "status";

        private long id;
        private String title;
        private String icon;
        private long appId;
        private String url;
        private String filePath;
        private int fileType;
        private long offset;
        private long fileSize;
        private String filePackage;
        private String fileMd5;
        private int status;

    ///////////////////////////////////////////////////////////////////////////////
        // SQL commands
        // ////////////////////////////////////////////////////////////////////////////

        public static final String DB_CREATE =
            "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID                       + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            /**Download表字段**/
            COLUMN_TITLE                    + " TEXT," + //程序名
            COLUMN_ICON                     + " TEXT," + //程序icon
            COLUMN_APPID                    + " INTEGER," + //程序id
            COLUMN_URL                      + " TEXT," + //程序下载地址
            COLUMN_FILEPATH                 + " TEXT," +  //程序文件路径
            COLUMN_FILETYPE                 + " INTEGER," +  //文件类型
            COLUMN_OFFSET                   + " INTEGER," + //已下载的偏移
            COLUMN_FILESIZE                 + " INTEGER," +  //程序大小
            COLUMN_FILEPACKAGE              + " TEXT," +     //程序包名
            COLUMN_FILEMD5                  + " TEXT," +  //文件md5
            COLUMN_FILEVCODE                + " TEXT," +//程序版本码
            COLUMN_FILEVERSION              + " TEXT," + //程序版本号
            COLUMN_STATUS                   + " INTEGER"  //下载状态
            + ");";

        public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;
}
