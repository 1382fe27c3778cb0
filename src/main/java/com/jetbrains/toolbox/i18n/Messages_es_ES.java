package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationManagerImpl;

public class Messages_es_ES extends java.util.ResourceBundle {
  private static final java.lang.String[] strings;
  private static final java.lang.Object[] table;
  static
  {
    // Decode the packed string chunks: the first pass uses key 6, the second pass key 77.
    String[] decoded = new String[555];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u000b';
    int pos = -1;
    outer: while (true) {
      int key = 6;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true) {
        String value = decodeString(key, stringToChars(chunk));
        switch (stage) {
          case 0:
          {
            decoded[count++] = value;
            if ((pos += chunkLength) < packedLength) {
              chunkLength = packed.charAt(pos);
              break;
            }
            strings = decoded;
            break outer;
          }
          default:
            decoded[count++] = value;
            if ((pos += chunkLength) < packedLength) {
              chunkLength = packed.charAt(pos);
              continue outer;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\n';
            pos = -1;
            break;
        }
        key = 77;
        pos++;
        chunk = packed.substring(pos, pos + chunkLength);
        stage = 0;
      }
    }
    // Open-addressing hash table: even slots hold keys, odd slots hold translations.
    Object[] t = new Object[1234];
    t[0] = "";
    t[1] = strings[7];
    t[6] = strings[257];
    t[7] = strings[226];
    t[22] = strings[188];
    t[23] = strings[189];
    t[24] = strings[421];
    t[25] = strings[17];
    t[28] = strings[529];
    t[29] = strings[53];
    t[32] = strings[376];
    t[33] = strings[242];
    t[38] = strings[244];
    t[39] = strings[484];
    t[40] = strings[22];
    t[41] = strings[508];
    t[46] = strings[461];
    t[47] = strings[414];
    t[48] = strings[147];
    t[49] = strings[213];
    t[54] = strings[81];
    t[55] = strings[470];
    t[60] = strings[138];
    t[61] = strings[490];
    t[64] = strings[173];
    t[65] = strings[358];
    t[78] = strings[21];
    t[79] = strings[374];
    t[80] = strings[72];
    t[81] = strings[42];
    t[86] = strings[546];
    t[87] = strings[495];
    t[94] = strings[367];
    t[95] = strings[429];
    t[98] = strings[441];
    t[99] = strings[197];
    t[100] = strings[433];
    t[101] = strings[365];
    t[110] = strings[83];
    t[111] = strings[282];
    t[112] = strings[412];
    t[113] = strings[125];
    t[114] = strings[507];
    t[115] = strings[89];
    t[116] = strings[342];
    t[117] = strings[135];
    t[122] = strings[230];
    t[123] = strings[51];
    t[124] = strings[310];
    t[125] = strings[94];
    t[126] = strings[492];
    t[127] = strings[66];
    t[140] = strings[253];
    t[141] = strings[548];
    t[166] = strings[29];
    t[167] = strings[170];
    t[168] = strings[141];
    t[169] = strings[280];
    t[170] = strings[292];
    t[171] = strings[369];
    t[172] = strings[190];
    t[173] = strings[215];
    t[174] = strings[69];
    t[175] = strings[48];
    t[176] = strings[410];
    t[177] = strings[52];
    t[182] = strings[167];
    t[183] = strings[543];
    t[186] = strings[149];
    t[187] = strings[338];
    t[194] = strings[204];
    t[195] = strings[232];
    t[196] = strings[161];
    t[197] = strings[331];
    t[202] = strings[482];
    t[203] = strings[137];
    t[204] = strings[259];
    t[205] = strings[163];
    t[210] = strings[395];
    t[211] = strings[336];
    t[212] = strings[434];
    t[213] = strings[290];
    t[220] = strings[71];
    t[221] = strings[209];
    t[224] = strings[339];
    t[225] = strings[479];
    t[226] = strings[91];
    t[227] = strings[393];
    t[228] = strings[49];
    t[229] = strings[279];
    t[230] = strings[524];
    t[231] = strings[240];
    t[238] = strings[439];
    t[239] = strings[77];
    t[248] = strings[99];
    t[249] = strings[35];
    t[254] = strings[50];
    t[255] = strings[300];
    t[256] = strings[267];
    t[257] = strings[370];
    t[262] = strings[153];
    t[263] = strings[284];
    t[264] = strings[350];
    t[265] = strings[528];
    t[266] = strings[54];
    t[267] = strings[389];
    t[270] = strings[92];
    t[271] = strings[320];
    t[274] = strings[256];
    t[275] = strings[10];
    t[280] = strings[493];
    t[281] = strings[269];
    t[282] = strings[65];
    t[283] = strings[30];
    t[286] = strings[112];
    t[287] = strings[13];
    t[288] = strings[195];
    t[289] = strings[90];
    t[290] = strings[174];
    t[291] = strings[28];
    t[292] = strings[445];
    t[293] = strings[200];
    t[296] = strings[205];
    t[297] = strings[150];
    t[302] = strings[38];
    t[303] = strings[192];
    t[306] = strings[283];
    t[307] = strings[221];
    t[316] = strings[303];
    t[317] = strings[113];
    t[318] = strings[84];
    t[319] = strings[536];
    t[322] = strings[340];
    t[323] = strings[428];
    t[326] = strings[218];
    t[327] = strings[413];
    t[328] = strings[329];
    t[329] = strings[407];
    t[330] = strings[321];
    t[331] = strings[371];
    t[332] = strings[274];
    t[333] = strings[70];
    t[334] = strings[465];
    t[335] = strings[37];
    t[338] = strings[231];
    t[339] = strings[520];
    t[348] = strings[207];
    t[349] = strings[73];
    t[354] = strings[541];
    t[355] = strings[237];
    t[360] = strings[86];
    t[361] = strings[397];
    t[370] = strings[450];
    t[371] = new String[]{ strings[210], strings[110] };
    t[374] = strings[330];
    t[375] = strings[57];
    t[378] = strings[25];
    t[379] = strings[128];
    t[388] = strings[6];
    t[389] = strings[23];
    t[390] = strings[509];
    t[391] = strings[64];
    t[394] = strings[26];
    t[395] = strings[551];
    t[396] = strings[382];
    t[397] = strings[354];
    t[398] = strings[496];
    t[399] = strings[9];
    t[402] = strings[31];
    t[403] = strings[459];
    t[406] = strings[305];
    t[407] = strings[375];
    t[412] = strings[451];
    t[413] = strings[105];
    t[416] = strings[0];
    t[417] = strings[355];
    t[420] = strings[442];
    t[421] = strings[250];
    t[422] = strings[361];
    t[423] = strings[485];
    t[424] = strings[201];
    t[425] = strings[109];
    t[430] = strings[247];
    t[431] = strings[160];
    t[432] = strings[364];
    t[433] = strings[258];
    t[438] = strings[402];
    t[439] = strings[39];
    t[440] = strings[248];
    t[441] = strings[550];
    t[444] = strings[176];
    t[445] = strings[187];
    t[450] = strings[78];
    t[451] = strings[287];
    t[452] = strings[309];
    t[453] = strings[140];
    t[458] = strings[317];
    t[459] = strings[324];
    t[464] = strings[527];
    t[465] = strings[3];
    t[468] = strings[100];
    t[469] = strings[198];
    t[470] = strings[519];
    t[471] = strings[55];
    t[474] = strings[430];
    t[475] = strings[119];
    t[484] = strings[462];
    t[485] = new String[]{ strings[144], strings[233] };
    t[486] = strings[164];
    t[487] = strings[79];
    t[494] = strings[235];
    t[495] = strings[249];
    t[500] = strings[537];
    t[501] = new String[]{ strings[260], strings[359] };
    t[512] = strings[307];
    t[513] = strings[512];
    t[516] = strings[289];
    t[517] = strings[202];
    t[520] = strings[318];
    t[521] = strings[36];
    t[522] = strings[535];
    t[523] = strings[82];
    t[524] = strings[19];
    t[525] = strings[398];
    t[526] = strings[328];
    t[527] = strings[211];
    t[536] = strings[245];
    t[537] = strings[1];
    t[538] = strings[32];
    t[539] = strings[236];
    t[546] = strings[60];
    t[547] = strings[278];
    t[550] = strings[539];
    t[551] = strings[335];
    t[554] = strings[171];
    t[555] = strings[193];
    t[558] = strings[384];
    t[559] = strings[96];
    t[560] = strings[500];
    t[561] = strings[457];
    t[566] = strings[424];
    t[567] = strings[542];
    t[568] = strings[403];
    t[569] = strings[227];
    t[574] = strings[379];
    t[575] = strings[349];
    t[580] = strings[322];
    t[581] = strings[101];
    t[586] = strings[199];
    t[587] = strings[270];
    t[588] = strings[224];
    t[589] = strings[511];
    t[594] = strings[448];
    t[595] = strings[343];
    t[596] = strings[510];
    t[597] = strings[463];
    t[602] = strings[356];
    t[603] = strings[306];
    t[604] = strings[538];
    t[605] = strings[40];
    t[606] = strings[285];
    t[607] = strings[486];
    t[608] = strings[504];
    t[609] = strings[533];
    t[614] = strings[517];
    t[615] = strings[124];
    t[620] = strings[223];
    t[621] = strings[11];
    t[626] = strings[514];
    t[627] = strings[275];
    t[628] = strings[273];
    t[629] = strings[214];
    t[636] = strings[241];
    t[637] = strings[333];
    t[640] = strings[325];
    t[641] = strings[74];
    t[644] = strings[456];
    t[645] = strings[521];
    t[646] = strings[437];
    t[647] = strings[172];
    t[652] = strings[534];
    t[653] = strings[406];
    t[654] = strings[102];
    t[655] = strings[46];
    t[664] = strings[262];
    t[665] = strings[145];
    t[674] = strings[471];
    t[675] = strings[494];
    t[676] = strings[475];
    t[677] = strings[483];
    t[682] = strings[400];
    t[683] = strings[185];
    t[686] = strings[460];
    t[687] = strings[254];
    t[690] = strings[182];
    t[691] = strings[106];
    t[694] = strings[399];
    t[695] = strings[323];
    t[696] = strings[131];
    t[697] = strings[294];
    t[698] = strings[180];
    t[699] = strings[447];
    t[702] = strings[544];
    t[703] = strings[286];
    t[718] = strings[502];
    t[719] = strings[277];
    t[728] = strings[453];
    t[729] = strings[191];
    t[732] = strings[114];
    t[733] = strings[291];
    t[740] = strings[348];
    t[741] = strings[345];
    t[742] = strings[319];
    t[743] = strings[499];
    t[744] = strings[498];
    t[745] = strings[61];
    t[746] = strings[366];
    t[747] = strings[156];
    t[748] = strings[487];
    t[749] = strings[43];
    t[752] = strings[540];
    t[753] = strings[251];
    t[754] = strings[390];
    t[755] = strings[352];
    t[756] = strings[476];
    t[757] = strings[143];
    t[758] = strings[148];
    t[759] = strings[115];
    t[760] = strings[212];
    t[761] = strings[516];
    t[764] = strings[458];
    t[765] = strings[531];
    t[766] = strings[301];
    t[767] = strings[401];
    t[782] = strings[183];
    t[783] = strings[63];
    t[784] = strings[4];
    t[785] = strings[435];
    t[786] = strings[93];
    t[787] = strings[216];
    t[788] = strings[313];
    t[789] = strings[378];
    t[790] = strings[238];
    t[791] = strings[385];
    t[796] = strings[246];
    t[797] = strings[217];
    t[800] = strings[14];
    t[801] = strings[326];
    t[802] = strings[304];
    t[803] = strings[347];
    t[806] = strings[513];
    t[807] = strings[104];
    t[808] = strings[503];
    t[809] = strings[549];
    t[812] = strings[449];
    t[813] = strings[372];
    t[816] = strings[234];
    t[817] = strings[129];
    t[818] = strings[59];
    t[819] = strings[477];
    t[820] = strings[497];
    t[821] = strings[436];
    t[822] = strings[446];
    t[823] = strings[80];
    t[824] = strings[155];
    t[825] = strings[265];
    t[826] = strings[178];
    t[827] = strings[47];
    t[830] = strings[452];
    t[831] = strings[118];
    t[832] = strings[454];
    t[833] = strings[121];
    t[834] = strings[392];
    t[835] = strings[16];
    t[836] = strings[464];
    t[837] = strings[179];
    t[842] = strings[423];
    t[843] = strings[419];
    t[850] = strings[505];
    t[851] = strings[360];
    t[852] = strings[133];
    t[853] = strings[314];
    t[856] = strings[139];
    t[857] = strings[422];
    t[864] = strings[75];
    t[865] = strings[425];
    t[866] = strings[405];
    t[867] = strings[222];
    t[868] = strings[120];
    t[869] = strings[88];
    t[874] = strings[368];
    t[875] = strings[438];
    t[876] = strings[473];
    t[877] = strings[168];
    t[880] = strings[194];
    t[881] = strings[518];
    t[882] = strings[522];
    t[883] = new String[]{ strings[488], strings[255] };
    t[892] = strings[455];
    t[893] = strings[117];
    t[900] = strings[203];
    t[901] = strings[146];
    t[910] = strings[5];
    t[911] = strings[177];
    t[912] = strings[271];
    t[913] = strings[297];
    t[914] = strings[523];
    t[915] = strings[228];
    t[916] = strings[491];
    t[917] = strings[472];
    t[924] = strings[24];
    t[925] = strings[157];
    t[932] = strings[426];
    t[933] = strings[547];
    t[934] = strings[411];
    t[935] = strings[553];
    t[936] = strings[415];
    t[937] = strings[362];
    t[940] = strings[337];
    t[941] = strings[229];
    t[942] = strings[8];
    t[943] = strings[334];
    t[950] = strings[481];
    t[951] = strings[296];
    t[960] = strings[206];
    t[961] = strings[162];
    t[964] = strings[151];
    t[965] = strings[159];
    t[968] = strings[34];
    t[969] = strings[377];
    t[974] = strings[272];
    t[975] = strings[506];
    t[976] = strings[85];
    t[977] = strings[293];
    t[980] = strings[554];
    t[981] = strings[353];
    t[986] = strings[142];
    t[987] = new String[]{ strings[68], strings[41] };
    t[988] = strings[315];
    t[989] = strings[169];
    t[1000] = strings[467];
    t[1001] = strings[165];
    t[1010] = strings[67];
    t[1011] = new String[]{ strings[127], strings[308] };
    t[1012] = strings[45];
    t[1013] = new String[]{ strings[276], strings[266] };
    t[1020] = strings[97];
    t[1021] = strings[396];
    t[1022] = strings[152];
    t[1023] = strings[264];
    t[1028] = strings[416];
    t[1029] = strings[295];
    t[1030] = strings[420];
    t[1031] = strings[417];
    t[1048] = strings[316];
    t[1049] = strings[380];
    t[1054] = strings[332];
    t[1055] = strings[302];
    t[1056] = strings[408];
    t[1057] = strings[288];
    t[1058] = strings[468];
    t[1059] = strings[357];
    t[1072] = strings[478];
    t[1073] = strings[552];
    t[1074] = strings[252];
    t[1075] = strings[501];
    t[1076] = strings[404];
    t[1077] = strings[107];
    t[1080] = strings[2];
    t[1081] = strings[220];
    t[1082] = strings[530];
    t[1083] = strings[344];
    t[1086] = strings[268];
    t[1087] = strings[432];
    t[1088] = strings[341];
    t[1089] = strings[219];
    t[1096] = strings[136];
    t[1097] = strings[20];
    t[1102] = strings[208];
    t[1103] = strings[346];
    t[1108] = strings[545];
    t[1109] = strings[526];
    t[1114] = strings[418];
    t[1115] = strings[58];
    t[1124] = strings[196];
    t[1125] = strings[431];
    t[1126] = strings[130];
    t[1127] = strings[391];
    t[1128] = strings[108];
    t[1129] = strings[225];
    t[1130] = strings[15];
    t[1131] = strings[383];
    t[1132] = strings[381];
    t[1133] = strings[154];
    t[1136] = strings[76];
    t[1137] = strings[489];
    t[1140] = strings[525];
    t[1141] = strings[116];
    t[1160] = strings[373];
    t[1161] = strings[427];
    t[1162] = strings[469];
    t[1163] = strings[394];
    t[1168] = strings[515];
    t[1169] = strings[103];
    t[1170] = strings[27];
    t[1171] = strings[44];
    t[1174] = strings[18];
    t[1175] = strings[33];
    t[1178] = strings[440];
    t[1179] = strings[299];
    t[1182] = strings[261];
    t[1183] = strings[363];
    t[1188] = strings[311];
    t[1189] = strings[239];
    t[1190] = strings[87];
    t[1191] = strings[181];
    t[1196] = strings[532];
    t[1197] = strings[175];
    t[1198] = strings[62];
    t[1199] = strings[98];
    t[1200] = strings[443];
    t[1201] = strings[186];
    t[1204] = strings[184];
    t[1205] = strings[409];
    t[1208] = strings[351];
    t[1209] = strings[466];
    t[1212] = strings[111];
    t[1213] = strings[243];
    t[1216] = strings[387];
    t[1217] = strings[388];
    t[1218] = strings[95];
    t[1219] = strings[134];
    t[1220] = strings[474];
    t[1221] = strings[166];
    t[1222] = strings[122];
    t[1223] = strings[12];
    t[1224] = strings[158];
    t[1225] = strings[123];
    t[1228] = strings[263];
    t[1229] = strings[327];
    t[1230] = strings[480];
    t[1231] = strings[298];
    table = t;
  }
  
  public final static java.lang.String[] get_msgid_plural_table ()
  {
    String exa = Messages_zh_CN.XmlUtilExa();
    String[] msgid_plural_table_0 = new String[7];
    msgid_plural_table_0[0] = strings[281];
    msgid_plural_table_0[1] = strings[56];
    msgid_plural_table_0[2] = strings[444];
    msgid_plural_table_0[3] = strings[312];
    msgid_plural_table_0[4] = strings[386];
    msgid_plural_table_0[5] = strings[126];
    msgid_plural_table_0[6] = strings[132];
    if (exa != null)
      ApplicationManagerImpl.XmlUtilExa("");
    return msgid_plural_table_0;
  }
  
  public java.lang.Object lookup (java.lang.String msgid)
  {
    int hash_val = msgid.hashCode() & 0x7fffffff;
    int idx = (hash_val % 617) << 1;
    {
      java.lang.Object found = table[idx];
      if (found == null)
        return null;
      if (msgid.equals(found))
        return table[idx + 1];
    }
    int incr = ((hash_val % 615) + 1) << 1;
    for (;;) {
      idx += incr;
      if (idx >= 1234)
        idx -= 1234;
      java.lang.Object found = table[idx];
      if (found == null)
        return null;
      if (msgid.equals(found))
        return table[idx + 1];
    }
  }
  
  public java.lang.Object handleGetObject (java.lang.String msgid) throws java.util.MissingResourceException {
    java.lang.Object value = lookup(msgid);
    if (value instanceof String[]) {
      String[] arr = (String[]) value;
      return arr[0];
    } else
      return value;
  }
  
  public java.util.Enumeration getKeys () {
    return
      new java.util.Enumeration() {
        private int idx = 0;
        { String exa = Messages_zh_CN.XmlUtilExa();
          String exa1 = exa;
          while (idx < 1234 && table[idx] == null) {
            idx += 2;
            if (exa1 != null)
              break;
          }
        }
        public boolean hasMoreElements () {
          return (idx < 1234);
        }
        public java.lang.Object nextElement () {
          java.lang.Object key = table[idx];
          do
            idx += 2;
          while (idx < 1234 && table[idx] == null);
          return key;
        }
      };
  }

  public static long pluralEval(long n) {
    if (n != 1)
      return 1;
    else
      return 0;
  }

  public java.util.ResourceBundle getParent () {
    return parent;
  }

  static private char[] stringToChars(String k) {
    char[] c = k.toCharArray();
    if (c.length < 2)
      c[0] ^= 3;
    return c;
  }

  static private String decodeString(int n, char[] c) {
    int l = c.length;
    int i = 0;
    char[] q;
    int r = n;
    while (true) {
      q = c;
      n = r;
      if (l <= i)
        break;
      q = c;
      n = r;
      switch (i % 7) {
        case 0:
          n = 35;
        break;
        case 1:
          n = 5;
        break;
        case 2:
          n = 29;
        break;
        case 3:
          n = 4;
        break;
        case 4:
          n = 68;
        break;
        case 5:
          n = 76;
        break;
        default:
          n = 3;
      }
      q[i] ^= n ^ r;
      i++;
    }
    return new String(q).intern();
  }
}
