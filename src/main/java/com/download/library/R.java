package com.download.library;

/**
 * 类描述：R文件（自动生成，请勿修改）
 */
public final class R {


    private R() {
    }

    public static final class string {
        public static final int download_download_fail = 0x7f1100a0;
        public static final int download_tips = 0x7f1100a3;

        public static final int download_click_open = 0x7f11009c;
        public static final int download_coming_soon_download = 0x7f11009d;
        public static final int download_current_downloaded_length = 0x7f11009e;
        public static final int download_current_downloading_progress = 0x7f11009f;
        public static final int download_file_download = 0x7f1100a1;
        public static final int download_paused = 0x7f1100a2;
        public static final int download_trickter = 0x7f1100a4;


        private string() {
        }
    }


    public static final class xml {
        public static final int download_files_public = 0x7f140002;

        private xml() {
        }
    }


}
