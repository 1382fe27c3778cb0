package com.jetbrains.toolbox.i18n;
import com.jetbrains.toolbox.ApplicationManagerImpl;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle {
    private static final Object[] table;
    private static final String[] constants;

    static {
        // Decodes the packed string constants, then fills the key/value table from them.
        String[] strings = new String[548];
        int index = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char step = '\u0005';
        int pos = -1;
        decodeLoop: while (true) {
            int mode = 99;
            pos++;
            String chunk = source.substring(pos, pos + step);
            int state = -1;
            while (true) {
                int prevState = state;
                String decoded = decodeString(mode, toCharArray(chunk));
                switch (state) {
                    case 0:
                        {
                            strings[index++] = decoded;
                            if ((pos += step) < sourceLength) {
                                step = source.charAt(pos);
                                break;
                            }
                            constants = strings;
                            Object[] values = new Object[1234];
                            values[0] = "";
                            String[] names = Messages_ja.constants;
                            values[1] = names[282];
                            values[6] = names[379];
                            values[7] = names[425];
                            values[22] = names[134];
                            values[23] = names[366];
                            values[24] = names[452];
                            values[25] = names[273];
                            values[28] = names[362];
                            values[29] = names[17];
                            values[32] = names[202];
                            values[33] = names[269];
                            values[38] = names[255];
                            values[39] = names[392];
                            values[40] = names[321];
                            values[41] = names[407];
                            values[46] = names[453];
                            values[47] = names[174];
                            values[48] = names[473];
                            values[49] = names[435];
                            values[54] = names[259];
                            values[55] = names[216];
                            values[60] = names[437];
                            values[61] = names[39];
                            values[64] = names[337];
                            values[65] = names[530];
                            values[78] = names[309];
                            values[79] = names[203];
                            values[80] = names[94];
                            values[81] = names[329];
                            values[86] = names[348];
                            values[87] = names[49];
                            values[94] = names[390];
                            values[95] = names[274];
                            values[98] = names[507];
                            values[99] = names[20];
                            values[100] = names[279];
                            values[101] = names[336];
                            values[110] = names[89];
                            values[111] = names[513];
                            values[112] = names[63];
                            values[113] = names[281];
                            values[114] = names[492];
                            values[115] = names[172];
                            values[116] = names[338];
                            values[117] = names[236];
                            values[122] = names[482];
                            values[123] = names[450];
                            values[124] = names[231];
                            values[125] = names[77];
                            values[126] = names[30];
                            values[127] = names[189];
                            values[140] = names[268];
                            values[141] = names[178];
                            values[166] = names[334];
                            values[167] = names[104];
                            values[168] = names[528];
                            values[169] = names[64];
                            values[170] = names[498];
                            values[171] = names[532];
                            values[172] = names[150];
                            values[173] = names[385];
                            values[174] = names[419];
                            values[175] = names[167];
                            values[176] = names[296];
                            values[177] = names[88];
                            values[182] = names[227];
                            values[183] = names[92];
                            values[186] = names[410];
                            values[187] = names[363];
                            values[194] = names[511];
                            values[195] = names[497];
                            values[196] = names[294];
                            values[197] = names[529];
                            values[202] = names[495];
                            values[203] = names[46];
                            values[204] = names[137];
                            values[205] = names[308];
                            values[210] = names[384];
                            values[211] = names[21];
                            values[212] = names[467];
                            values[213] = names[33];
                            values[220] = names[376];
                            values[221] = names[117];
                            values[224] = names[280];
                            values[225] = names[270];
                            values[226] = names[367];
                            values[227] = names[514];
                            values[228] = names[36];
                            values[229] = names[380];
                            values[230] = names[502];
                            values[231] = names[523];
                            values[238] = names[70];
                            values[239] = names[152];
                            values[248] = names[283];
                            values[249] = names[170];
                            values[254] = names[22];
                            values[255] = names[313];
                            values[256] = names[243];
                            values[257] = names[50];
                            values[262] = names[249];
                            values[263] = names[28];
                            values[264] = names[504];
                            values[265] = names[468];
                            values[266] = names[111];
                            values[267] = names[333];
                            values[270] = names[365];
                            values[271] = names[406];
                            values[274] = names[400];
                            values[275] = names[37];
                            values[280] = names[415];
                            values[281] = names[55];
                            values[282] = names[163];
                            values[283] = names[442];
                            values[286] = names[351];
                            values[287] = names[445];
                            values[288] = names[10];
                            values[289] = names[26];
                            values[290] = names[82];
                            values[291] = names[90];
                            values[292] = names[205];
                            values[293] = names[112];
                            values[296] = names[387];
                            values[297] = names[145];
                            values[302] = names[536];
                            values[303] = names[260];
                            values[306] = names[238];
                            values[307] = names[314];
                            values[316] = names[319];
                            values[317] = names[131];
                            values[318] = names[99];
                            values[319] = names[487];
                            values[322] = names[176];
                            values[323] = names[277];
                            values[326] = names[512];
                            values[327] = names[479];
                            values[328] = names[459];
                            values[329] = names[432];
                            values[330] = names[402];
                            values[331] = names[101];
                            values[332] = names[516];
                            values[333] = names[229];
                            values[334] = names[506];
                            values[335] = names[45];
                            values[338] = names[173];
                            values[339] = names[265];
                            values[348] = names[181];
                            values[349] = names[221];
                            values[354] = names[58];
                            values[355] = names[34];
                            values[360] = names[129];
                            values[361] = names[96];
                            values[370] = names[427];
                            values[371] = new String[] {names[11]};
                            values[374] = names[29];
                            values[375] = names[483];
                            values[378] = names[301];
                            values[379] = names[288];
                            values[388] = names[214];
                            values[389] = names[494];
                            values[390] = names[318];
                            values[391] = names[458];
                            values[394] = names[185];
                            values[395] = names[53];
                            values[396] = names[224];
                            values[397] = names[138];
                            values[398] = names[251];
                            values[399] = names[41];
                            values[402] = names[477];
                            values[403] = names[443];
                            values[406] = names[420];
                            values[407] = names[320];
                            values[412] = names[54];
                            values[413] = names[460];
                            values[416] = names[127];
                            values[417] = names[290];
                            values[420] = names[441];
                            values[421] = names[434];
                            values[422] = names[544];
                            values[423] = names[342];
                            values[424] = names[412];
                            values[425] = names[186];
                            values[430] = names[493];
                            values[431] = names[462];
                            values[432] = names[297];
                            values[433] = names[480];
                            values[438] = names[115];
                            values[439] = names[409];
                            values[440] = names[262];
                            values[441] = names[474];
                            values[444] = names[75];
                            values[445] = names[146];
                            values[450] = names[285];
                            values[451] = names[440];
                            values[452] = names[439];
                            values[453] = names[197];
                            values[458] = names[360];
                            values[459] = names[289];
                            values[464] = names[353];
                            values[465] = names[525];
                            values[468] = names[322];
                            values[469] = names[278];
                            values[470] = names[346];
                            values[471] = names[128];
                            values[474] = names[241];
                            values[475] = names[38];
                            values[484] = names[358];
                            values[485] = new String[] {names[345]};
                            values[486] = names[499];
                            values[487] = names[368];
                            values[494] = names[317];
                            values[495] = names[522];
                            values[500] = names[537];
                            values[501] = new String[] {names[62]};
                            values[512] = names[476];
                            values[513] = names[463];
                            values[516] = names[286];
                            values[517] = names[510];
                            values[520] = names[119];
                            values[521] = names[27];
                            values[522] = names[240];
                            values[523] = names[496];
                            values[524] = names[135];
                            values[525] = names[306];
                            values[526] = names[194];
                            values[527] = names[141];
                            values[536] = names[404];
                            values[537] = names[102];
                            values[538] = names[304];
                            values[539] = names[330];
                            values[546] = names[292];
                            values[547] = names[42];
                            values[550] = names[416];
                            values[551] = names[253];
                            values[554] = names[448];
                            values[555] = names[95];
                            values[558] = names[118];
                            values[559] = names[371];
                            values[560] = names[2];
                            values[561] = names[436];
                            values[566] = names[428];
                            values[567] = names[531];
                            values[568] = names[192];
                            values[569] = names[526];
                            values[574] = names[133];
                            values[575] = names[153];
                            values[580] = names[213];
                            values[581] = names[190];
                            values[586] = names[52];
                            values[587] = names[212];
                            values[588] = names[67];
                            values[589] = names[335];
                            values[594] = names[310];
                            values[595] = names[343];
                            values[596] = names[302];
                            values[597] = names[323];
                            values[602] = names[356];
                            values[603] = names[394];
                            values[604] = names[59];
                            values[605] = names[175];
                            values[606] = names[230];
                            values[607] = names[162];
                            values[608] = names[372];
                            values[609] = names[382];
                            values[614] = names[533];
                            values[615] = names[424];
                            values[620] = names[44];
                            values[621] = names[332];
                            values[626] = names[488];
                            values[627] = names[370];
                            values[628] = names[398];
                            values[629] = names[244];
                            values[636] = names[517];
                            values[637] = names[47];
                            values[640] = names[405];
                            values[641] = names[106];
                            values[644] = names[108];
                            values[645] = names[184];
                            values[646] = names[481];
                            values[647] = names[78];
                            values[652] = names[103];
                            values[653] = names[446];
                            values[654] = names[209];
                            values[655] = names[327];
                            values[664] = names[395];
                            values[665] = names[431];
                            values[674] = names[377];
                            values[675] = names[179];
                            values[676] = names[218];
                            values[677] = names[386];
                            values[682] = names[256];
                            values[683] = names[125];
                            values[686] = names[12];
                            values[687] = names[451];
                            values[690] = names[464];
                            values[691] = names[469];
                            values[694] = names[208];
                            values[695] = names[347];
                            values[696] = names[349];
                            values[697] = names[413];
                            values[698] = names[500];
                            values[699] = names[418];
                            values[702] = names[421];
                            values[703] = names[417];
                            values[718] = names[191];
                            values[719] = names[515];
                            values[728] = names[73];
                            values[729] = names[235];
                            values[732] = names[408];
                            values[733] = names[166];
                            values[740] = names[225];
                            values[741] = names[534];
                            values[742] = names[520];
                            values[743] = names[484];
                            values[744] = names[490];
                            values[745] = names[149];
                            values[746] = names[93];
                            values[747] = names[472];
                            values[748] = names[200];
                            values[749] = names[237];
                            values[752] = names[393];
                            values[753] = names[156];
                            values[754] = names[485];
                            values[755] = names[303];
                            values[756] = names[124];
                            values[757] = names[4];
                            values[758] = names[61];
                            values[759] = names[470];
                            values[760] = names[374];
                            values[761] = names[503];
                            values[764] = names[193];
                            values[765] = names[518];
                            values[766] = names[86];
                            values[767] = names[60];
                            values[782] = names[375];
                            values[783] = names[275];
                            values[784] = names[180];
                            values[785] = names[48];
                            values[786] = names[311];
                            values[787] = names[35];
                            values[788] = names[501];
                            values[789] = names[199];
                            values[790] = names[16];
                            values[791] = names[234];
                            values[796] = names[247];
                            values[797] = names[14];
                            values[800] = names[361];
                            values[801] = names[461];
                            values[802] = names[69];
                            values[803] = names[430];
                            values[806] = names[182];
                            values[807] = names[116];
                            values[808] = names[195];
                            values[809] = names[239];
                            values[812] = names[19];
                            values[813] = names[527];
                            values[816] = names[298];
                            values[817] = names[147];
                            values[818] = names[246];
                            values[819] = names[0];
                            values[820] = names[183];
                            values[821] = names[219];
                            values[822] = names[164];
                            values[823] = names[539];
                            values[824] = names[354];
                            values[825] = names[18];
                            values[826] = names[312];
                            values[827] = names[71];
                            values[830] = names[465];
                            values[831] = names[401];
                            values[832] = names[220];
                            values[833] = names[136];
                            values[834] = names[355];
                            values[835] = names[542];
                            values[836] = names[341];
                            values[837] = names[373];
                            values[842] = names[486];
                            values[843] = names[315];
                            values[850] = names[169];
                            values[851] = names[171];
                            values[852] = names[399];
                            values[853] = names[1];
                            values[856] = names[541];
                            values[857] = names[357];
                            values[864] = names[433];
                            values[865] = names[478];
                            values[866] = names[105];
                            values[867] = names[83];
                            values[868] = names[457];
                            values[869] = names[267];
                            values[874] = names[324];
                            values[875] = names[217];
                            values[876] = names[43];
                            values[877] = names[206];
                            values[880] = names[126];
                            values[881] = names[340];
                            values[882] = names[151];
                            values[883] = new String[] {names[187]};
                            values[892] = names[142];
                            values[893] = names[378];
                            values[900] = names[454];
                            values[901] = names[79];
                            values[910] = names[414];
                            values[911] = names[97];
                            values[912] = names[316];
                            values[913] = names[423];
                            values[914] = names[68];
                            values[915] = names[447];
                            values[916] = names[411];
                            values[917] = names[204];
                            values[924] = names[300];
                            values[925] = names[72];
                            values[932] = names[113];
                            values[933] = names[257];
                            values[934] = names[154];
                            values[935] = names[328];
                            values[936] = names[222];
                            values[937] = names[57];
                            values[940] = names[299];
                            values[941] = names[40];
                            values[942] = names[519];
                            values[943] = names[543];
                            values[950] = names[438];
                            values[951] = names[245];
                            values[960] = names[198];
                            values[961] = names[250];
                            values[964] = names[85];
                            values[965] = names[223];
                            values[968] = names[369];
                            values[969] = names[388];
                            values[974] = names[32];
                            values[975] = names[24];
                            values[976] = names[109];
                            values[977] = names[100];
                            values[980] = names[291];
                            values[981] = names[5];
                            values[986] = names[144];
                            values[987] = new String[] {names[87]};
                            values[988] = names[122];
                            values[989] = names[305];
                            values[1000] = names[248];
                            values[1001] = names[545];
                            values[1010] = names[188];
                            values[1011] = new String[] {names[98]};
                            values[1012] = names[80];
                            values[1013] = new String[] {names[165]};
                            values[1020] = names[540];
                            values[1021] = names[132];
                            values[1022] = names[228];
                            values[1023] = names[6];
                            values[1028] = names[168];
                            values[1029] = names[3];
                            values[1030] = names[157];
                            values[1031] = names[210];
                            values[1048] = names[535];
                            values[1049] = names[7];
                            values[1054] = names[123];
                            values[1055] = names[261];
                            values[1056] = names[426];
                            values[1057] = names[471];
                            values[1058] = names[359];
                            values[1059] = names[344];
                            values[1072] = names[211];
                            values[1073] = names[254];
                            values[1074] = names[383];
                            values[1075] = names[13];
                            values[1076] = names[325];
                            values[1077] = names[110];
                            values[1080] = names[51];
                            values[1081] = names[139];
                            values[1082] = names[158];
                            values[1083] = names[546];
                            values[1086] = names[422];
                            values[1087] = names[232];
                            values[1088] = names[491];
                            values[1089] = names[352];
                            values[1096] = names[475];
                            values[1097] = names[295];
                            values[1102] = names[263];
                            values[1103] = names[8];
                            values[1108] = names[276];
                            values[1109] = names[489];
                            values[1114] = names[466];
                            values[1115] = names[177];
                            values[1124] = names[159];
                            values[1125] = names[84];
                            values[1126] = names[143];
                            values[1127] = names[455];
                            values[1128] = names[215];
                            values[1129] = names[326];
                            values[1130] = names[140];
                            values[1131] = names[56];
                            values[1132] = names[76];
                            values[1133] = names[293];
                            values[1136] = names[284];
                            values[1137] = names[266];
                            values[1140] = names[307];
                            values[1141] = names[271];
                            values[1160] = names[397];
                            values[1161] = names[120];
                            values[1162] = names[148];
                            values[1163] = names[15];
                            values[1168] = names[23];
                            values[1169] = names[121];
                            values[1170] = names[331];
                            values[1171] = names[429];
                            values[1174] = names[449];
                            values[1175] = names[252];
                            values[1178] = names[130];
                            values[1179] = names[160];
                            values[1182] = names[201];
                            values[1183] = names[233];
                            values[1188] = names[114];
                            values[1189] = names[287];
                            values[1190] = names[207];
                            values[1191] = names[381];
                            values[1196] = names[31];
                            values[1197] = names[258];
                            values[1198] = names[508];
                            values[1199] = names[389];
                            values[1200] = names[25];
                            values[1201] = names[91];
                            values[1204] = names[66];
                            values[1205] = names[196];
                            values[1208] = names[81];
                            values[1209] = names[65];
                            values[1212] = names[272];
                            values[1213] = names[161];
                            values[1216] = names[9];
                            values[1217] = names[242];
                            values[1218] = names[155];
                            values[1219] = names[403];
                            values[1220] = names[107];
                            values[1221] = names[364];
                            values[1222] = names[226];
                            values[1223] = names[444];
                            values[1224] = names[391];
                            values[1225] = names[264];
                            values[1228] = names[339];
                            values[1229] = names[547];
                            values[1230] = names[350];
                            values[1231] = names[396];
                            table = values;
                            break decodeLoop;
                        }
                    default:
                        strings[index++] = decoded;
                        if ((pos += step) < sourceLength) {
                            step = source.charAt(pos);
                            continue decodeLoop;
                        }
                        source = "";
                        sourceLength = ""
                                .length();
                        step = '(';
                        pos = -1;
                        break;
                }
                mode = 101;
                pos++;
                chunk = source.substring(pos, pos + step);
                state = 0;
            }
        }
    }

    public static final String[] get_msgid_plural_table() {
        Messages_zh_CN.getMarker();

        String values[] = new String[7];
        values[0] = constants[538];
        values[1] = constants[456];
        values[2] = constants[524];
        values[3] = constants[505];
        values[4] = constants[74];
        values[5] = constants[509];
        values[6] = constants[521];
        if (ApplicationManagerImpl.getMarker() != null) {
            Messages_zh_CN.setMarker("NWmBH");
        }
        return values;
    }

    // Search a String

    public Object lookup(String key) {

        // Clearing the sign bit keeps the modulo result non-negative for negative hash codes.
        int hash_val = key.hashCode() & 0x7fffffff;
        // The table holds key/value pairs in adjacent entries, so a slot number is doubled to get
        // the key's index. For example, a hash of 1000 gives slot 1000 % 617 = 383 and key index
        // 766.
        int idx = (hash_val % 617) << 1;
        {
            Object found = table[idx];

            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];
        }

        // Double hashing.
        int hash2 = ((hash_val % 615) + 1) << 1;
        // The probe step is 1 to 615 slots and never zero. Because 617 is prime, the probe can
        // reach every slot before repeating.
        for (;;) {
            idx += hash2;
            if (idx >= 1234)
                idx -= 1234;

            Object found = table[idx];

            // An empty slot ends the probe chain, so the key is absent. The loop ends only if the
            // table has at least one null slot or contains the key.
            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];

        }
    }

    // Implements java.util.ResourceBundle.handleGetObject; inherits javadoc specification.
    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        Object value = lookup(key);

        // Plural entries are stored as String arrays, and plain lookups return the first form.
        if (value instanceof String[]) return ((String[]) value)[0];
        return value;
    }

    // Implements java.util.ResourceBundle.getKeys.
    @Override
    public Enumeration getKeys() {
        return new Enumeration() {

            private int idx = 0;

            {
                String marker = Messages_zh_CN.getMarker();
                while (idx < 1234 && table[idx] == null) {
                    idx += 2;
                    if (marker != null)
                        break;
                }
            }

            @Override
            public boolean hasMoreElements() {
                return (idx < 1234);
            }

            @Override
            public Object nextElement() {
                Object key = table[idx];

                // Skip empty slots so the next call starts at a real key.
                do
                    idx += 2;
                while (idx < 1234 && table[idx] == null);

                return key;
            }
        };
    }

    /**
     * Every count maps to plural form 0.
     */
    public static long pluralEval(long n) {
        return 0L;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    /**
     * The handlings for the String constants decoder
     */
    private static char[] toCharArray(String str) {
        char[] value = str.toCharArray();

        if (value.length < 2) {
            value[0] ^= 2;
        }

        return value;
    }

    private static String decodeString(int hash, char[] value) {

        char[] HASH_TABLE = {
                107, // 0
                66,  // 1
                118, // 2
                9,   // 3
                33,  // 4
                55,  // 5
                2,   // 6
        };

        for (int i = 0; i < value.length; i++) {
            value[i] ^= (hash ^ HASH_TABLE[i % HASH_TABLE.length]);
        }

        return (new String(value)).intern();
    }
}
