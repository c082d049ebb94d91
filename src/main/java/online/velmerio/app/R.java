package online.velmerio.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int velmerio_logo = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {}

        public static int academic_year = 0x7f030000;
        public static int add_subject = 0x7f030001;
        public static int annual_thematic_plan = 0x7f030002;
        public static int app_language = 0x7f030003;
        public static int app_name = 0x7f030004;
        public static int apply_language = 0x7f030005;
        public static int back = 0x7f030006;
        public static int city_or_region = 0x7f030007;
        public static int class_teacher_of = 0x7f030008;
        public static int country = 0x7f030009;
        public static int custom_subject = 0x7f03000a;
        public static int dashboard = 0x7f03000b;
        public static int default_saved = 0x7f03000c;
        public static int department = 0x7f03000d;
        public static int deputy_director = 0x7f03000e;
        public static int director_name = 0x7f03000f;
        public static int document = 0x7f030010;
        public static int document_preferences = 0x7f030011;
        public static int document_template_library = 0x7f030012;
        public static int document_type = 0x7f030013;
        public static int documents = 0x7f030014;
        public static int download_android_app = 0x7f030015;
        public static int download_started = 0x7f030016;
        public static int education_level = 0x7f030017;
        public static int email = 0x7f030018;
        public static int experience_years = 0x7f030019;
        public static int generate = 0x7f03001a;
        public static int grade = 0x7f03001b;
        public static int language = 0x7f03001c;
        public static int language_saved = 0x7f03001d;
        public static int loading = 0x7f03001e;
        public static int login = 0x7f03001f;
        public static int logout = 0x7f030020;
        public static int menu = 0x7f030021;
        public static int missing_template_requests = 0x7f030022;
        public static int my_teaching_profile = 0x7f030023;
        public static int name = 0x7f030024;
        public static int no_documents = 0x7f030025;
        public static int open = 0x7f030026;
        public static int other_subject = 0x7f030027;
        public static int password = 0x7f030028;
        public static int personal_information = 0x7f030029;
        public static int phone = 0x7f03002a;
        public static int position = 0x7f03002b;
        public static int profile = 0x7f03002c;
        public static int profile_saved = 0x7f03002d;
        public static int qualification_category = 0x7f03002e;
        public static int register = 0x7f03002f;
        public static int requirements = 0x7f030030;
        public static int save = 0x7f030031;
        public static int save_default = 0x7f030032;
        public static int save_profile = 0x7f030033;
        public static int school_address = 0x7f030034;
        public static int school_information = 0x7f030035;
        public static int school_name = 0x7f030036;
        public static int school_number_or_code = 0x7f030037;
        public static int settings = 0x7f030038;
        public static int signature_name = 0x7f030039;
        public static int subject = 0x7f03003a;
        public static int subject_added = 0x7f03003b;
        public static int subject_required = 0x7f03003c;
        public static int subjects_taught = 0x7f03003d;
        public static int teacher_full_name = 0x7f03003e;
        public static int teacher_information = 0x7f03003f;
        public static int topic = 0x7f030040;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f040000;
    }
}
