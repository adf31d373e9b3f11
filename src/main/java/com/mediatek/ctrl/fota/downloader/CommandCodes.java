/*
 * Defines only int constants, with no methods or state: a zero value, six blocks of consecutive
 * numbers (1000-1039, 2000-2048, 3000-3217, 4000-4096, 5000-5112, 6000-6039), one _ALT alias per
 * block that equals the block's base, and CODE_MAX set to Integer.MAX_VALUE. Each name CODE_n
 * carries the value n, so a name can be checked against its number at a glance. The blocks do not
 * overlap, so apart from the six aliased bases each number has exactly one name: 559 distinct
 * values under 565 names. Classes in this package use the values either as CommandCodes.CODE_n or,
 * by implementing the interface, unqualified.
 */
package com.mediatek.ctrl.fota.downloader;

/**
 * The interface is package-private, so only types in com.mediatek.ctrl.fota.downloader can see it.
 * Interface fields are implicitly public, static and final, so the static final written on each
 * line changes nothing. Every initializer is a constant expression, which means javac copies the
 * number into each class that uses the name instead of reading it at run time. After a value here
 * changes, every class that refers to it must be recompiled, or it keeps the old number with no
 * error.
 */
interface CommandCodes {
        /**
         * Zero is the only constant below the 1000 block. It is also the default value of any int
         * field or array element, so an int that was never assigned compares equal to CODE_0. Code
         * that must tell an unset int from this constant cannot do it by value alone.
         */
        static final int CODE_0 = 0;
        /**
         * First block: 40 consecutive values, 1000 through 1039 (1039 - 1000 + 1 = 40). Integer
         * division by 1000 gives 1 for each of them, and the remainder gives the position in the
         * block, e.g. 1025 / 1000 = 1 and 1025 % 1000 = 25. No names exist for 1040 through 1999,
         * so a value appended after 1039 cannot collide with the next block.
         */
        static final int CODE_1000 = 1000;
        static final int CODE_1001 = 1001;
        static final int CODE_1002 = 1002;
        static final int CODE_1003 = 1003;
        static final int CODE_1004 = 1004;
        static final int CODE_1005 = 1005;
        static final int CODE_1006 = 1006;
        static final int CODE_1007 = 1007;
        static final int CODE_1008 = 1008;
        static final int CODE_1009 = 1009;
        static final int CODE_1010 = 1010;
        static final int CODE_1011 = 1011;
        static final int CODE_1012 = 1012;
        static final int CODE_1013 = 1013;
        static final int CODE_1014 = 1014;
        static final int CODE_1015 = 1015;
        static final int CODE_1016 = 1016;
        static final int CODE_1017 = 1017;
        static final int CODE_1018 = 1018;
        static final int CODE_1019 = 1019;
        static final int CODE_1020 = 1020;
        static final int CODE_1021 = 1021;
        static final int CODE_1022 = 1022;
        static final int CODE_1023 = 1023;
        static final int CODE_1024 = 1024;
        static final int CODE_1025 = 1025;
        static final int CODE_1026 = 1026;
        static final int CODE_1027 = 1027;
        static final int CODE_1028 = 1028;
        static final int CODE_1029 = 1029;
        static final int CODE_1030 = 1030;
        static final int CODE_1031 = 1031;
        static final int CODE_1032 = 1032;
        static final int CODE_1033 = 1033;
        static final int CODE_1034 = 1034;
        static final int CODE_1035 = 1035;
        static final int CODE_1036 = 1036;
        static final int CODE_1037 = 1037;
        static final int CODE_1038 = 1038;
        /**
         * This is the last value of the 1000 block. The next defined number is 2000.
         */
        static final int CODE_1039 = 1039;

        /**
         * This alias has the same value as CODE_1000 and is not a separate code. An == comparison
         * treats the two names as identical, and one switch cannot list both as case labels
         * because Java rejects duplicate case constants. It is initialized from CODE_1000 rather
         * than from a literal, so if the base is renumbered the alias follows it.
         */
        static final int CODE_1000_ALT = CODE_1000;

        /**
         * Second block: 49 consecutive values, 2000 through 2048 (2048 - 2000 + 1 = 49). Integer
         * division by 1000 yields 2 for each member, e.g. 2017 / 1000 = 2, and the remainder is
         * the position, 2017 % 1000 = 17.
         */
        static final int CODE_2000 = 2000;
        static final int CODE_2001 = 2001;
        static final int CODE_2002 = 2002;
        static final int CODE_2003 = 2003;
        static final int CODE_2004 = 2004;
        static final int CODE_2005 = 2005;
        static final int CODE_2006 = 2006;
        static final int CODE_2007 = 2007;
        static final int CODE_2008 = 2008;
        static final int CODE_2009 = 2009;
        static final int CODE_2010 = 2010;
        static final int CODE_2011 = 2011;
        static final int CODE_2012 = 2012;
        static final int CODE_2013 = 2013;
        static final int CODE_2014 = 2014;
        static final int CODE_2015 = 2015;
        static final int CODE_2016 = 2016;
        static final int CODE_2017 = 2017;
        static final int CODE_2018 = 2018;
        static final int CODE_2019 = 2019;
        static final int CODE_2020 = 2020;
        static final int CODE_2021 = 2021;
        static final int CODE_2022 = 2022;
        static final int CODE_2023 = 2023;
        static final int CODE_2024 = 2024;
        static final int CODE_2025 = 2025;
        static final int CODE_2026 = 2026;
        static final int CODE_2027 = 2027;
        static final int CODE_2028 = 2028;
        static final int CODE_2029 = 2029;
        static final int CODE_2030 = 2030;
        static final int CODE_2031 = 2031;
        static final int CODE_2032 = 2032;
        static final int CODE_2033 = 2033;
        static final int CODE_2034 = 2034;
        static final int CODE_2035 = 2035;
        static final int CODE_2036 = 2036;
        static final int CODE_2037 = 2037;
        static final int CODE_2038 = 2038;
        static final int CODE_2039 = 2039;
        static final int CODE_2040 = 2040;
        static final int CODE_2041 = 2041;
        static final int CODE_2042 = 2042;
        static final int CODE_2043 = 2043;
        static final int CODE_2044 = 2044;
        static final int CODE_2045 = 2045;
        static final int CODE_2046 = 2046;
        static final int CODE_2047 = 2047;
        /**
         * This is the highest value of the 2000 block. Numbers 2049 to 2999 have no name.
         */
        static final int CODE_2048 = 2048;

        /**
         * The value equals CODE_2000. Like every _ALT constant here, it cannot appear beside its
         * base in the same switch.
         */
        static final int CODE_2000_ALT = CODE_2000;

        /**
         * Third and largest block: 218 consecutive values, 3000 through 3217 (3217 - 3000 + 1 =
         * 218). Its top value is still far below 4000, so each member keeps a thousands digit of
         * 3, e.g. 3125 / 1000 = 3, and a remainder from 0 to 217, e.g. 3125 % 1000 = 125.
         */
        static final int CODE_3000 = 3000;
        static final int CODE_3001 = 3001;
        static final int CODE_3002 = 3002;
        static final int CODE_3003 = 3003;
        static final int CODE_3004 = 3004;
        static final int CODE_3005 = 3005;
        static final int CODE_3006 = 3006;
        static final int CODE_3007 = 3007;
        static final int CODE_3008 = 3008;
        static final int CODE_3009 = 3009;
        static final int CODE_3010 = 3010;
        static final int CODE_3011 = 3011;
        static final int CODE_3012 = 3012;
        static final int CODE_3013 = 3013;
        static final int CODE_3014 = 3014;
        static final int CODE_3015 = 3015;
        static final int CODE_3016 = 3016;
        static final int CODE_3017 = 3017;
        static final int CODE_3018 = 3018;
        static final int CODE_3019 = 3019;
        static final int CODE_3020 = 3020;
        static final int CODE_3021 = 3021;
        static final int CODE_3022 = 3022;
        static final int CODE_3023 = 3023;
        static final int CODE_3024 = 3024;
        static final int CODE_3025 = 3025;
        static final int CODE_3026 = 3026;
        static final int CODE_3027 = 3027;
        static final int CODE_3028 = 3028;
        static final int CODE_3029 = 3029;
        static final int CODE_3030 = 3030;
        static final int CODE_3031 = 3031;
        static final int CODE_3032 = 3032;
        static final int CODE_3033 = 3033;
        static final int CODE_3034 = 3034;
        static final int CODE_3035 = 3035;
        static final int CODE_3036 = 3036;
        static final int CODE_3037 = 3037;
        static final int CODE_3038 = 3038;
        static final int CODE_3039 = 3039;
        static final int CODE_3040 = 3040;
        static final int CODE_3041 = 3041;
        static final int CODE_3042 = 3042;
        static final int CODE_3043 = 3043;
        static final int CODE_3044 = 3044;
        static final int CODE_3045 = 3045;
        static final int CODE_3046 = 3046;
        static final int CODE_3047 = 3047;
        static final int CODE_3048 = 3048;
        static final int CODE_3049 = 3049;
        static final int CODE_3050 = 3050;
        static final int CODE_3051 = 3051;
        static final int CODE_3052 = 3052;
        static final int CODE_3053 = 3053;
        static final int CODE_3054 = 3054;
        static final int CODE_3055 = 3055;
        static final int CODE_3056 = 3056;
        static final int CODE_3057 = 3057;
        static final int CODE_3058 = 3058;
        static final int CODE_3059 = 3059;
        static final int CODE_3060 = 3060;
        static final int CODE_3061 = 3061;
        static final int CODE_3062 = 3062;
        static final int CODE_3063 = 3063;
        static final int CODE_3064 = 3064;
        static final int CODE_3065 = 3065;
        static final int CODE_3066 = 3066;
        static final int CODE_3067 = 3067;
        static final int CODE_3068 = 3068;
        static final int CODE_3069 = 3069;
        static final int CODE_3070 = 3070;
        static final int CODE_3071 = 3071;
        static final int CODE_3072 = 3072;
        static final int CODE_3073 = 3073;
        static final int CODE_3074 = 3074;
        static final int CODE_3075 = 3075;
        static final int CODE_3076 = 3076;
        static final int CODE_3077 = 3077;
        static final int CODE_3078 = 3078;
        static final int CODE_3079 = 3079;
        static final int CODE_3080 = 3080;
        static final int CODE_3081 = 3081;
        static final int CODE_3082 = 3082;
        static final int CODE_3083 = 3083;
        static final int CODE_3084 = 3084;
        static final int CODE_3085 = 3085;
        static final int CODE_3086 = 3086;
        static final int CODE_3087 = 3087;
        static final int CODE_3088 = 3088;
        static final int CODE_3089 = 3089;
        static final int CODE_3090 = 3090;
        static final int CODE_3091 = 3091;
        static final int CODE_3092 = 3092;
        static final int CODE_3093 = 3093;
        static final int CODE_3094 = 3094;
        static final int CODE_3095 = 3095;
        static final int CODE_3096 = 3096;
        static final int CODE_3097 = 3097;
        static final int CODE_3098 = 3098;
        static final int CODE_3099 = 3099;
        static final int CODE_3100 = 3100;
        static final int CODE_3101 = 3101;
        static final int CODE_3102 = 3102;
        static final int CODE_3103 = 3103;
        static final int CODE_3104 = 3104;
        static final int CODE_3105 = 3105;
        static final int CODE_3106 = 3106;
        static final int CODE_3107 = 3107;
        static final int CODE_3108 = 3108;
        static final int CODE_3109 = 3109;
        static final int CODE_3110 = 3110;
        static final int CODE_3111 = 3111;
        static final int CODE_3112 = 3112;
        static final int CODE_3113 = 3113;
        static final int CODE_3114 = 3114;
        static final int CODE_3115 = 3115;
        static final int CODE_3116 = 3116;
        static final int CODE_3117 = 3117;
        static final int CODE_3118 = 3118;
        static final int CODE_3119 = 3119;
        static final int CODE_3120 = 3120;
        static final int CODE_3121 = 3121;
        static final int CODE_3122 = 3122;
        static final int CODE_3123 = 3123;
        static final int CODE_3124 = 3124;
        static final int CODE_3125 = 3125;
        static final int CODE_3126 = 3126;
        static final int CODE_3127 = 3127;
        static final int CODE_3128 = 3128;
        static final int CODE_3129 = 3129;
        static final int CODE_3130 = 3130;
        static final int CODE_3131 = 3131;
        static final int CODE_3132 = 3132;
        static final int CODE_3133 = 3133;
        static final int CODE_3134 = 3134;
        static final int CODE_3135 = 3135;
        static final int CODE_3136 = 3136;
        static final int CODE_3137 = 3137;
        static final int CODE_3138 = 3138;
        static final int CODE_3139 = 3139;
        static final int CODE_3140 = 3140;
        static final int CODE_3141 = 3141;
        static final int CODE_3142 = 3142;
        static final int CODE_3143 = 3143;
        static final int CODE_3144 = 3144;
        static final int CODE_3145 = 3145;
        static final int CODE_3146 = 3146;
        static final int CODE_3147 = 3147;
        static final int CODE_3148 = 3148;
        static final int CODE_3149 = 3149;
        static final int CODE_3150 = 3150;
        static final int CODE_3151 = 3151;
        static final int CODE_3152 = 3152;
        static final int CODE_3153 = 3153;
        static final int CODE_3154 = 3154;
        static final int CODE_3155 = 3155;
        static final int CODE_3156 = 3156;
        static final int CODE_3157 = 3157;
        static final int CODE_3158 = 3158;
        static final int CODE_3159 = 3159;
        static final int CODE_3160 = 3160;
        static final int CODE_3161 = 3161;
        static final int CODE_3162 = 3162;
        static final int CODE_3163 = 3163;
        static final int CODE_3164 = 3164;
        static final int CODE_3165 = 3165;
        static final int CODE_3166 = 3166;
        static final int CODE_3167 = 3167;
        static final int CODE_3168 = 3168;
        static final int CODE_3169 = 3169;
        static final int CODE_3170 = 3170;
        static final int CODE_3171 = 3171;
        static final int CODE_3172 = 3172;
        static final int CODE_3173 = 3173;
        static final int CODE_3174 = 3174;
        static final int CODE_3175 = 3175;
        static final int CODE_3176 = 3176;
        static final int CODE_3177 = 3177;
        static final int CODE_3178 = 3178;
        static final int CODE_3179 = 3179;
        static final int CODE_3180 = 3180;
        static final int CODE_3181 = 3181;
        static final int CODE_3182 = 3182;
        static final int CODE_3183 = 3183;
        static final int CODE_3184 = 3184;
        static final int CODE_3185 = 3185;
        static final int CODE_3186 = 3186;
        static final int CODE_3187 = 3187;
        static final int CODE_3188 = 3188;
        static final int CODE_3189 = 3189;
        static final int CODE_3190 = 3190;
        static final int CODE_3191 = 3191;
        static final int CODE_3192 = 3192;
        static final int CODE_3193 = 3193;
        static final int CODE_3194 = 3194;
        static final int CODE_3195 = 3195;
        static final int CODE_3196 = 3196;
        static final int CODE_3197 = 3197;
        static final int CODE_3198 = 3198;
        static final int CODE_3199 = 3199;
        static final int CODE_3200 = 3200;
        static final int CODE_3201 = 3201;
        static final int CODE_3202 = 3202;
        static final int CODE_3203 = 3203;
        static final int CODE_3204 = 3204;
        static final int CODE_3205 = 3205;
        static final int CODE_3206 = 3206;
        static final int CODE_3207 = 3207;
        static final int CODE_3208 = 3208;
        static final int CODE_3209 = 3209;
        static final int CODE_3210 = 3210;
        static final int CODE_3211 = 3211;
        static final int CODE_3212 = 3212;
        static final int CODE_3213 = 3213;
        static final int CODE_3214 = 3214;
        static final int CODE_3215 = 3215;
        static final int CODE_3216 = 3216;
        /**
         * This is the highest value of the 3000 block. Numbers 3218 to 3999 have no name, so the
         * block can grow by 782 more entries before reaching 4000.
         */
        static final int CODE_3217 = 3217;

        /**
         * The alias is initialized from CODE_3000, so the two names cannot drift apart.
         */
        static final int CODE_3000_ALT = CODE_3000;

        /**
         * Fourth block: 97 consecutive values, 4000 through 4096 (4096 - 4000 + 1 = 97). The
         * remainder by 1000 runs from 0 to 96, e.g. 4096 % 1000 = 96, and division by 1000 gives 4
         * for each member.
         */
        static final int CODE_4000 = 4000;
        static final int CODE_4001 = 4001;
        static final int CODE_4002 = 4002;
        static final int CODE_4003 = 4003;
        static final int CODE_4004 = 4004;
        static final int CODE_4005 = 4005;
        static final int CODE_4006 = 4006;
        static final int CODE_4007 = 4007;
        static final int CODE_4008 = 4008;
        static final int CODE_4009 = 4009;
        static final int CODE_4010 = 4010;
        static final int CODE_4011 = 4011;
        static final int CODE_4012 = 4012;
        static final int CODE_4013 = 4013;
        static final int CODE_4014 = 4014;
        static final int CODE_4015 = 4015;
        static final int CODE_4016 = 4016;
        static final int CODE_4017 = 4017;
        static final int CODE_4018 = 4018;
        static final int CODE_4019 = 4019;
        static final int CODE_4020 = 4020;
        static final int CODE_4021 = 4021;
        static final int CODE_4022 = 4022;
        static final int CODE_4023 = 4023;
        static final int CODE_4024 = 4024;
        static final int CODE_4025 = 4025;
        static final int CODE_4026 = 4026;
        static final int CODE_4027 = 4027;
        static final int CODE_4028 = 4028;
        static final int CODE_4029 = 4029;
        static final int CODE_4030 = 4030;
        static final int CODE_4031 = 4031;
        static final int CODE_4032 = 4032;
        static final int CODE_4033 = 4033;
        static final int CODE_4034 = 4034;
        static final int CODE_4035 = 4035;
        static final int CODE_4036 = 4036;
        static final int CODE_4037 = 4037;
        static final int CODE_4038 = 4038;
        static final int CODE_4039 = 4039;
        static final int CODE_4040 = 4040;
        static final int CODE_4041 = 4041;
        static final int CODE_4042 = 4042;
        static final int CODE_4043 = 4043;
        static final int CODE_4044 = 4044;
        static final int CODE_4045 = 4045;
        static final int CODE_4046 = 4046;
        static final int CODE_4047 = 4047;
        static final int CODE_4048 = 4048;
        static final int CODE_4049 = 4049;
        static final int CODE_4050 = 4050;
        static final int CODE_4051 = 4051;
        static final int CODE_4052 = 4052;
        static final int CODE_4053 = 4053;
        static final int CODE_4054 = 4054;
        static final int CODE_4055 = 4055;
        static final int CODE_4056 = 4056;
        static final int CODE_4057 = 4057;
        static final int CODE_4058 = 4058;
        static final int CODE_4059 = 4059;
        static final int CODE_4060 = 4060;
        static final int CODE_4061 = 4061;
        static final int CODE_4062 = 4062;
        static final int CODE_4063 = 4063;
        static final int CODE_4064 = 4064;
        static final int CODE_4065 = 4065;
        static final int CODE_4066 = 4066;
        static final int CODE_4067 = 4067;
        static final int CODE_4068 = 4068;
        static final int CODE_4069 = 4069;
        static final int CODE_4070 = 4070;
        static final int CODE_4071 = 4071;
        static final int CODE_4072 = 4072;
        static final int CODE_4073 = 4073;
        static final int CODE_4074 = 4074;
        static final int CODE_4075 = 4075;
        static final int CODE_4076 = 4076;
        static final int CODE_4077 = 4077;
        static final int CODE_4078 = 4078;
        static final int CODE_4079 = 4079;
        static final int CODE_4080 = 4080;
        static final int CODE_4081 = 4081;
        static final int CODE_4082 = 4082;
        static final int CODE_4083 = 4083;
        static final int CODE_4084 = 4084;
        static final int CODE_4085 = 4085;
        static final int CODE_4086 = 4086;
        static final int CODE_4087 = 4087;
        static final int CODE_4088 = 4088;
        static final int CODE_4089 = 4089;
        static final int CODE_4090 = 4090;
        static final int CODE_4091 = 4091;
        static final int CODE_4092 = 4092;
        static final int CODE_4093 = 4093;
        static final int CODE_4094 = 4094;
        static final int CODE_4095 = 4095;
        /**
         * This is the highest value of the 4000 block. Numbers 4097 to 4999 have no name.
         */
        static final int CODE_4096 = 4096;

        /**
         * The value is the same as CODE_4000, given under a second name.
         */
        static final int CODE_4000_ALT = CODE_4000;

        /**
         * Fifth block: 113 consecutive values, 5000 through 5112 (5112 - 5000 + 1 = 113). Each
         * member divides by 1000 to 5 and leaves a remainder from 0 to 112, e.g. 5099 % 1000 = 99.
         */
        static final int CODE_5000 = 5000;
        static final int CODE_5001 = 5001;
        static final int CODE_5002 = 5002;
        static final int CODE_5003 = 5003;
        static final int CODE_5004 = 5004;
        static final int CODE_5005 = 5005;
        static final int CODE_5006 = 5006;
        static final int CODE_5007 = 5007;
        static final int CODE_5008 = 5008;
        static final int CODE_5009 = 5009;
        static final int CODE_5010 = 5010;
        static final int CODE_5011 = 5011;
        static final int CODE_5012 = 5012;
        static final int CODE_5013 = 5013;
        static final int CODE_5014 = 5014;
        static final int CODE_5015 = 5015;
        static final int CODE_5016 = 5016;
        static final int CODE_5017 = 5017;
        static final int CODE_5018 = 5018;
        static final int CODE_5019 = 5019;
        static final int CODE_5020 = 5020;
        static final int CODE_5021 = 5021;
        static final int CODE_5022 = 5022;
        static final int CODE_5023 = 5023;
        static final int CODE_5024 = 5024;
        static final int CODE_5025 = 5025;
        static final int CODE_5026 = 5026;
        static final int CODE_5027 = 5027;
        static final int CODE_5028 = 5028;
        static final int CODE_5029 = 5029;
        static final int CODE_5030 = 5030;
        static final int CODE_5031 = 5031;
        static final int CODE_5032 = 5032;
        static final int CODE_5033 = 5033;
        static final int CODE_5034 = 5034;
        static final int CODE_5035 = 5035;
        static final int CODE_5036 = 5036;
        static final int CODE_5037 = 5037;
        static final int CODE_5038 = 5038;
        static final int CODE_5039 = 5039;
        static final int CODE_5040 = 5040;
        static final int CODE_5041 = 5041;
        static final int CODE_5042 = 5042;
        static final int CODE_5043 = 5043;
        static final int CODE_5044 = 5044;
        static final int CODE_5045 = 5045;
        static final int CODE_5046 = 5046;
        static final int CODE_5047 = 5047;
        static final int CODE_5048 = 5048;
        static final int CODE_5049 = 5049;
        static final int CODE_5050 = 5050;
        static final int CODE_5051 = 5051;
        static final int CODE_5052 = 5052;
        static final int CODE_5053 = 5053;
        static final int CODE_5054 = 5054;
        static final int CODE_5055 = 5055;
        static final int CODE_5056 = 5056;
        static final int CODE_5057 = 5057;
        static final int CODE_5058 = 5058;
        static final int CODE_5059 = 5059;
        static final int CODE_5060 = 5060;
        static final int CODE_5061 = 5061;
        static final int CODE_5062 = 5062;
        static final int CODE_5063 = 5063;
        static final int CODE_5064 = 5064;
        static final int CODE_5065 = 5065;
        static final int CODE_5066 = 5066;
        static final int CODE_5067 = 5067;
        static final int CODE_5068 = 5068;
        static final int CODE_5069 = 5069;
        static final int CODE_5070 = 5070;
        static final int CODE_5071 = 5071;
        static final int CODE_5072 = 5072;
        static final int CODE_5073 = 5073;
        static final int CODE_5074 = 5074;
        static final int CODE_5075 = 5075;
        static final int CODE_5076 = 5076;
        static final int CODE_5077 = 5077;
        static final int CODE_5078 = 5078;
        static final int CODE_5079 = 5079;
        static final int CODE_5080 = 5080;
        static final int CODE_5081 = 5081;
        static final int CODE_5082 = 5082;
        static final int CODE_5083 = 5083;
        static final int CODE_5084 = 5084;
        static final int CODE_5085 = 5085;
        static final int CODE_5086 = 5086;
        static final int CODE_5087 = 5087;
        static final int CODE_5088 = 5088;
        static final int CODE_5089 = 5089;
        static final int CODE_5090 = 5090;
        static final int CODE_5091 = 5091;
        static final int CODE_5092 = 5092;
        static final int CODE_5093 = 5093;
        static final int CODE_5094 = 5094;
        static final int CODE_5095 = 5095;
        static final int CODE_5096 = 5096;
        static final int CODE_5097 = 5097;
        static final int CODE_5098 = 5098;
        static final int CODE_5099 = 5099;
        static final int CODE_5100 = 5100;
        static final int CODE_5101 = 5101;
        static final int CODE_5102 = 5102;
        static final int CODE_5103 = 5103;
        static final int CODE_5104 = 5104;
        static final int CODE_5105 = 5105;
        static final int CODE_5106 = 5106;
        static final int CODE_5107 = 5107;
        static final int CODE_5108 = 5108;
        static final int CODE_5109 = 5109;
        static final int CODE_5110 = 5110;
        static final int CODE_5111 = 5111;
        /**
         * This is the highest value of the 5000 block. Numbers 5113 to 5999 have no name.
         */
        static final int CODE_5112 = 5112;

        /**
         * The value equals CODE_5000. A switch may use one of the two names but not both.
         */
        static final int CODE_5000_ALT = CODE_5000;

        /**
         * Sixth and last numbered block: 40 consecutive values, 6000 through 6039, the same count
         * as the 1000 block. Division by 1000 gives 6 for each member, e.g. 6039 / 1000 = 6.
         */
        static final int CODE_6000 = 6000;
        static final int CODE_6001 = 6001;
        static final int CODE_6002 = 6002;
        static final int CODE_6003 = 6003;
        static final int CODE_6004 = 6004;
        static final int CODE_6005 = 6005;
        static final int CODE_6006 = 6006;
        static final int CODE_6007 = 6007;
        static final int CODE_6008 = 6008;
        static final int CODE_6009 = 6009;
        static final int CODE_6010 = 6010;
        static final int CODE_6011 = 6011;
        static final int CODE_6012 = 6012;
        static final int CODE_6013 = 6013;
        static final int CODE_6014 = 6014;
        static final int CODE_6015 = 6015;
        static final int CODE_6016 = 6016;
        static final int CODE_6017 = 6017;
        static final int CODE_6018 = 6018;
        static final int CODE_6019 = 6019;
        static final int CODE_6020 = 6020;
        static final int CODE_6021 = 6021;
        static final int CODE_6022 = 6022;
        static final int CODE_6023 = 6023;
        static final int CODE_6024 = 6024;
        static final int CODE_6025 = 6025;
        static final int CODE_6026 = 6026;
        static final int CODE_6027 = 6027;
        static final int CODE_6028 = 6028;
        static final int CODE_6029 = 6029;
        static final int CODE_6030 = 6030;
        static final int CODE_6031 = 6031;
        static final int CODE_6032 = 6032;
        static final int CODE_6033 = 6033;
        static final int CODE_6034 = 6034;
        static final int CODE_6035 = 6035;
        static final int CODE_6036 = 6036;
        static final int CODE_6037 = 6037;
        static final int CODE_6038 = 6038;
        /**
         * This is the highest numbered code. The only larger constant is CODE_MAX.
         */
        static final int CODE_6039 = 6039;

        /**
         * Here ends the aliases: each of the six blocks has one, equal to that block's value
         * ending in 000.
         */
        static final int CODE_6000_ALT = CODE_6000;

        /**
         * CODE_MAX is Integer.MAX_VALUE, 2147483647, larger than every other constant here, so
         * CODE_n < CODE_MAX holds for all of them. Adding to it overflows: CODE_MAX + 1 wraps to
         * Integer.MIN_VALUE, -2147483648, which compares below CODE_0. Code that steps past it
         * must widen to long or check the bound first.
         */
        static final int CODE_MAX = Integer.MAX_VALUE;
}
