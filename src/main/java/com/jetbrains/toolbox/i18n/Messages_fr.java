/*
 * Supplies French message translations as a ResourceBundle. At class load, the first static block
 * rebuilds 555 strings from two encoded blocks, each cut into length-prefixed chunks that
 * decodeString turns back into text. The second static block places those strings into a 1234-slot
 * array of key/value pairs laid out as an open-addressing hash table. lookup probes that table
 * with double hashing, handleGetObject unwraps two-element entries to their first element, and
 * getKeys walks the filled key slots. The decoding block must finish before the table block reads
 * messageStrings, and Java guarantees this by running static initializers in textual order.
 */
package com.jetbrains.toolbox.i18n;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translation class for French locale
 */
public class Messages_fr extends ResourceBundle {
  /**
   * Filled once by the first static block and only read afterward; every index used by table and
   * get_msgid_plural_table must be below 555.
   */
  private static final String[] messageStrings;

  static {
    // The capacity of 555 bounds the total number of chunks in both blocks; one chunk more would
    // throw ArrayIndexOutOfBoundsException during class initialization and leave the class
    // unusable.
    String[] strings = new String[555];
    int dst = 0;
    String src = "";
    int len = src.length();
    // Holds the length of the chunk about to be read; only the first chunk's length comes from
    // this constant, and every later length is read from the character just before its chunk.
    char next = 'U';
    // Starts at -1 so that the increment before each substring lands on the chunk's first
    // character; for later chunks the same increment steps past the length character.
    int index = -1;
    outer:
    while (true) {
      // Chunks of the first block are decoded with key 0x2b; once the second block starts, the key
      // is 0x02 for all of its chunks.
      int key = 0x2b;
      index++;
      String chunk = src.substring(index, index + next);
      // The value -1 routes the decoded chunk to the default branch, which handles the first
      // block; the value 0 selects the branch that handles the second block.
      int state = -1;
      while (true) {
        String decoded = decodeString(key, toCharBuffer(chunk));
        switch (state) {
          case 0:
            strings[dst++] = decoded;
            // Moves past the chunk just decoded; if input remains, the character at index is the
            // next chunk's length and the inner loop reads that chunk, otherwise all strings are
            // decoded and both loops end.
            if ((index += next) < len) {
              next = src.charAt(index);
              break;
            }
            break outer;
          default:
            strings[dst++] = decoded;
            // With more first-block input, continue outer restarts with key 0x2b and an increment
            // that skips the length character; otherwise control falls through to the switch to
            // the second block.
            if ((index += next) < len) {
              next = src.charAt(index);
              continue outer;
            }
            // switch to the second encoded block
            src = "";
            len = src.length();
            // The second block's first chunk has a fixed length of 29, and index is reset to -1 so
            // the increment below starts reading at position 0.
            next = (char)29;
            index = -1;
            break;
        }
        // Reached after the switch to the second block or after each of its chunks, so every
        // second-block chunk uses key 0x02 and state 0.
        key = 0x02;
        index++;
        chunk = src.substring(index, index + next);
        state = 0;
      }
    }
    // Published only after both blocks are fully decoded, so readers never see a partly filled
    // array.
    messageStrings = strings;
  }

  /**
   * Holds 617 pairs: each even slot holds a key and the odd slot after it holds that key's value,
   * and empty pairs stay null. The pair count matches the modulus 617 in lookup, so resizing one
   * without the other breaks every lookup.
   */
  private static final Object[] table = new Object[1234];
  static {
    // Each key sits at the slot that the probe sequence in lookup reaches for its hash. Moving an
    // entry, or adding one, without recomputing that sequence makes the key unreachable or cuts
    // the probe chain of other keys.
    table[0] = "";
    table[1] = messageStrings[489];
    table[6] = messageStrings[94];
    table[7] = messageStrings[62];
    table[22] = messageStrings[301];
    table[23] = messageStrings[239];
    table[24] = messageStrings[248];
    table[25] = messageStrings[295];
    table[28] = messageStrings[193];
    table[29] = messageStrings[478];
    table[32] = messageStrings[125];
    table[33] = messageStrings[376];
    table[38] = messageStrings[102];
    table[39] = messageStrings[86];
    table[40] = messageStrings[294];
    table[41] = messageStrings[415];
    table[46] = messageStrings[394];
    table[47] = messageStrings[361];
    table[48] = messageStrings[418];
    table[49] = messageStrings[514];
    table[54] = messageStrings[163];
    table[55] = messageStrings[545];
    table[60] = messageStrings[479];
    table[61] = messageStrings[480];
    table[64] = messageStrings[194];
    table[65] = messageStrings[413];
    table[78] = messageStrings[296];
    table[79] = messageStrings[7];
    table[80] = messageStrings[387];
    table[81] = messageStrings[463];
    table[86] = messageStrings[330];
    table[87] = messageStrings[92];
    table[94] = messageStrings[14];
    table[95] = messageStrings[517];
    table[98] = messageStrings[0];
    table[99] = messageStrings[341];
    table[100] = messageStrings[454];
    table[101] = messageStrings[534];
    table[110] = messageStrings[462];
    table[111] = messageStrings[211];
    table[112] = messageStrings[524];
    table[113] = messageStrings[477];
    table[114] = messageStrings[143];
    table[115] = messageStrings[82];
    table[116] = messageStrings[237];
    table[117] = messageStrings[96];
    table[122] = messageStrings[364];
    table[123] = messageStrings[217];
    table[124] = messageStrings[70];
    table[125] = messageStrings[373];
    table[126] = messageStrings[110];
    table[127] = messageStrings[315];
    table[140] = messageStrings[66];
    table[141] = messageStrings[147];
    table[166] = messageStrings[535];
    table[167] = messageStrings[31];
    table[168] = messageStrings[460];
    table[169] = messageStrings[208];
    table[170] = messageStrings[300];
    table[171] = messageStrings[210];
    table[172] = messageStrings[356];
    table[173] = messageStrings[54];
    table[174] = messageStrings[400];
    table[175] = messageStrings[136];
    table[176] = messageStrings[148];
    table[177] = messageStrings[298];
    table[182] = messageStrings[411];
    table[183] = messageStrings[76];
    table[186] = messageStrings[252];
    table[187] = messageStrings[11];
    table[194] = messageStrings[401];
    table[195] = messageStrings[392];
    table[196] = messageStrings[328];
    table[197] = messageStrings[216];
    table[202] = messageStrings[405];
    table[203] = messageStrings[286];
    table[204] = messageStrings[174];
    table[205] = messageStrings[154];
    table[210] = messageStrings[25];
    table[211] = messageStrings[221];
    table[212] = messageStrings[23];
    table[213] = messageStrings[241];
    table[220] = messageStrings[272];
    table[221] = messageStrings[162];
    table[224] = messageStrings[381];
    table[225] = messageStrings[404];
    table[226] = messageStrings[403];
    table[227] = messageStrings[354];
    table[228] = messageStrings[442];
    table[229] = messageStrings[310];
    table[230] = messageStrings[234];
    table[231] = messageStrings[200];
    table[238] = messageStrings[246];
    table[239] = messageStrings[67];
    table[248] = messageStrings[424];
    table[249] = messageStrings[99];
    table[254] = messageStrings[39];
    table[255] = messageStrings[317];
    table[256] = messageStrings[316];
    table[257] = messageStrings[311];
    table[262] = messageStrings[309];
    table[263] = messageStrings[390];
    table[264] = messageStrings[511];
    table[265] = messageStrings[378];
    table[266] = messageStrings[36];
    table[267] = messageStrings[537];
    table[270] = messageStrings[365];
    table[271] = messageStrings[408];
    table[274] = messageStrings[553];
    table[275] = messageStrings[192];
    table[280] = messageStrings[268];
    table[281] = messageStrings[338];
    table[282] = messageStrings[339];
    table[283] = messageStrings[440];
    table[286] = messageStrings[320];
    table[287] = messageStrings[197];
    table[288] = messageStrings[385];
    table[289] = messageStrings[103];
    table[290] = messageStrings[547];
    table[291] = messageStrings[255];
    table[292] = messageStrings[16];
    table[293] = messageStrings[57];
    table[296] = messageStrings[273];
    table[297] = messageStrings[247];
    table[302] = messageStrings[47];
    table[303] = messageStrings[518];
    table[306] = messageStrings[155];
    table[307] = messageStrings[344];
    table[316] = messageStrings[289];
    table[317] = messageStrings[152];
    table[318] = messageStrings[476];
    table[319] = messageStrings[503];
    table[322] = messageStrings[256];
    table[323] = messageStrings[459];
    table[326] = messageStrings[468];
    table[327] = messageStrings[73];
    table[328] = messageStrings[323];
    table[329] = messageStrings[482];
    table[330] = messageStrings[396];
    table[331] = messageStrings[419];
    table[332] = messageStrings[450];
    table[333] = messageStrings[68];
    table[334] = messageStrings[515];
    table[335] = messageStrings[58];
    table[338] = messageStrings[222];
    table[339] = messageStrings[474];
    table[348] = messageStrings[358];
    table[349] = messageStrings[106];
    table[354] = messageStrings[88];
    table[355] = messageStrings[422];
    table[360] = messageStrings[343];
    table[361] = messageStrings[231];
    table[370] = messageStrings[186];
    // A two-element String[] value; handleGetObject returns only element 0, so element 1 is
    // reachable only through lookup.
    table[371] = new String[]{ messageStrings[130], messageStrings[138] };
    table[374] = messageStrings[213];
    table[375] = messageStrings[435];
    table[378] = messageStrings[412];
    table[379] = messageStrings[84];
    table[388] = messageStrings[526];
    table[389] = messageStrings[302];
    table[390] = messageStrings[349];
    table[391] = messageStrings[402];
    table[394] = messageStrings[520];
    table[395] = messageStrings[467];
    table[396] = messageStrings[40];
    table[397] = messageStrings[203];
    table[398] = messageStrings[2];
    table[399] = messageStrings[220];
    table[402] = messageStrings[406];
    table[403] = messageStrings[429];
    table[406] = messageStrings[539];
    table[407] = messageStrings[297];
    table[412] = messageStrings[290];
    table[413] = messageStrings[362];
    table[416] = messageStrings[549];
    table[417] = messageStrings[464];
    table[420] = messageStrings[521];
    table[421] = messageStrings[29];
    table[422] = messageStrings[189];
    table[423] = messageStrings[507];
    table[424] = messageStrings[129];
    table[425] = messageStrings[176];
    table[430] = messageStrings[475];
    table[431] = messageStrings[133];
    table[432] = messageStrings[42];
    table[433] = messageStrings[190];
    table[438] = messageStrings[141];
    table[439] = messageStrings[83];
    table[440] = messageStrings[121];
    table[441] = messageStrings[352];
    table[444] = messageStrings[5];
    table[445] = messageStrings[6];
    table[450] = messageStrings[550];
    table[451] = messageStrings[278];
    table[452] = messageStrings[269];
    table[453] = messageStrings[455];
    table[458] = messageStrings[531];
    table[459] = messageStrings[287];
    table[464] = messageStrings[495];
    table[465] = messageStrings[318];
    table[468] = messageStrings[206];
    table[469] = messageStrings[368];
    table[470] = messageStrings[182];
    table[471] = messageStrings[434];
    table[474] = messageStrings[481];
    table[475] = messageStrings[160];
    table[484] = messageStrings[89];
    table[485] = new String[]{ messageStrings[546], messageStrings[383] };
    table[486] = messageStrings[236];
    table[487] = messageStrings[107];
    table[494] = messageStrings[191];
    table[495] = messageStrings[484];
    table[500] = messageStrings[153];
    table[501] = new String[]{ messageStrings[409], messageStrings[345] };
    table[512] = messageStrings[285];
    table[513] = messageStrings[204];
    table[516] = messageStrings[321];
    table[517] = messageStrings[225];
    table[520] = messageStrings[214];
    table[521] = messageStrings[137];
    table[522] = messageStrings[472];
    table[523] = messageStrings[306];
    table[524] = messageStrings[388];
    table[525] = messageStrings[544];
    table[526] = messageStrings[177];
    table[527] = messageStrings[528];
    table[536] = messageStrings[9];
    table[537] = messageStrings[359];
    table[538] = messageStrings[46];
    table[539] = messageStrings[470];
    table[546] = messageStrings[74];
    table[547] = messageStrings[509];
    table[550] = messageStrings[196];
    table[551] = messageStrings[209];
    table[554] = messageStrings[127];
    table[555] = messageStrings[243];
    table[558] = messageStrings[428];
    table[559] = messageStrings[65];
    table[560] = messageStrings[235];
    table[561] = messageStrings[500];
    table[566] = messageStrings[180];
    table[567] = messageStrings[399];
    table[568] = messageStrings[355];
    table[569] = messageStrings[407];
    table[574] = messageStrings[34];
    table[575] = messageStrings[87];
    table[580] = messageStrings[281];
    table[581] = messageStrings[337];
    table[586] = messageStrings[417];
    table[587] = messageStrings[35];
    table[588] = messageStrings[270];
    table[589] = messageStrings[379];
    table[594] = messageStrings[342];
    table[595] = messageStrings[24];
    table[596] = messageStrings[33];
    table[597] = messageStrings[522];
    table[602] = messageStrings[471];
    table[603] = messageStrings[71];
    table[604] = messageStrings[505];
    table[605] = messageStrings[202];
    table[606] = messageStrings[276];
    table[607] = messageStrings[538];
    table[608] = messageStrings[370];
    table[609] = messageStrings[499];
    table[614] = messageStrings[44];
    table[615] = messageStrings[30];
    table[620] = messageStrings[232];
    table[621] = messageStrings[41];
    table[626] = messageStrings[360];
    table[627] = messageStrings[494];
    table[628] = messageStrings[433];
    table[629] = messageStrings[447];
    table[636] = messageStrings[262];
    table[637] = messageStrings[346];
    table[640] = messageStrings[104];
    table[641] = messageStrings[525];
    table[644] = messageStrings[437];
    table[645] = messageStrings[483];
    table[646] = messageStrings[257];
    table[647] = messageStrings[115];
    table[652] = messageStrings[508];
    table[653] = messageStrings[490];
    table[654] = messageStrings[291];
    table[655] = messageStrings[348];
    table[664] = messageStrings[218];
    table[665] = messageStrings[187];
    table[674] = messageStrings[37];
    table[675] = messageStrings[420];
    table[676] = messageStrings[120];
    table[677] = messageStrings[72];
    table[682] = messageStrings[329];
    table[683] = messageStrings[43];
    table[686] = messageStrings[122];
    table[687] = messageStrings[458];
    table[690] = messageStrings[131];
    table[691] = messageStrings[215];
    table[694] = messageStrings[487];
    table[695] = messageStrings[314];
    table[696] = messageStrings[27];
    table[697] = messageStrings[188];
    table[698] = messageStrings[195];
    table[699] = messageStrings[229];
    table[702] = messageStrings[375];
    table[703] = messageStrings[20];
    table[718] = messageStrings[431];
    table[719] = messageStrings[55];
    table[728] = messageStrings[81];
    table[729] = messageStrings[313];
    table[732] = messageStrings[111];
    table[733] = messageStrings[124];
    table[740] = messageStrings[95];
    table[741] = messageStrings[21];
    table[742] = messageStrings[540];
    table[743] = messageStrings[453];
    table[744] = messageStrings[244];
    table[745] = messageStrings[97];
    table[746] = messageStrings[465];
    table[747] = messageStrings[265];
    table[748] = messageStrings[266];
    table[749] = messageStrings[77];
    table[752] = messageStrings[551];
    table[753] = messageStrings[167];
    table[754] = messageStrings[50];
    table[755] = messageStrings[78];
    table[756] = messageStrings[374];
    table[757] = messageStrings[18];
    table[758] = messageStrings[416];
    table[759] = messageStrings[391];
    table[760] = messageStrings[228];
    table[761] = messageStrings[393];
    table[764] = messageStrings[307];
    table[765] = messageStrings[51];
    table[766] = messageStrings[201];
    table[767] = messageStrings[532];
    table[782] = messageStrings[170];
    table[783] = messageStrings[448];
    table[784] = messageStrings[554];
    table[785] = messageStrings[135];
    table[786] = messageStrings[250];
    table[787] = messageStrings[132];
    table[788] = messageStrings[10];
    table[789] = messageStrings[283];
    table[790] = messageStrings[529];
    table[791] = messageStrings[168];
    table[796] = messageStrings[432];
    table[797] = messageStrings[438];
    table[800] = messageStrings[63];
    table[801] = messageStrings[439];
    table[802] = messageStrings[156];
    table[803] = messageStrings[384];
    table[806] = messageStrings[242];
    table[807] = messageStrings[149];
    table[808] = messageStrings[331];
    table[809] = messageStrings[13];
    table[812] = messageStrings[108];
    table[813] = messageStrings[340];
    table[816] = messageStrings[101];
    table[817] = messageStrings[264];
    table[818] = messageStrings[485];
    table[819] = messageStrings[469];
    table[820] = messageStrings[69];
    table[821] = messageStrings[496];
    table[822] = messageStrings[233];
    table[823] = messageStrings[441];
    table[824] = messageStrings[501];
    table[825] = messageStrings[451];
    table[826] = messageStrings[446];
    table[827] = messageStrings[414];
    table[830] = messageStrings[3];
    table[831] = messageStrings[543];
    table[832] = messageStrings[277];
    table[833] = messageStrings[279];
    table[834] = messageStrings[541];
    table[835] = messageStrings[425];
    table[836] = messageStrings[333];
    table[837] = messageStrings[444];
    table[842] = messageStrings[52];
    table[843] = messageStrings[350];
    table[850] = messageStrings[530];
    table[851] = messageStrings[140];
    table[852] = messageStrings[205];
    table[853] = messageStrings[367];
    table[856] = messageStrings[516];
    table[857] = messageStrings[267];
    table[864] = messageStrings[335];
    table[865] = messageStrings[185];
    table[866] = messageStrings[324];
    table[867] = messageStrings[198];
    table[868] = messageStrings[151];
    table[869] = messageStrings[366];
    table[874] = messageStrings[259];
    table[875] = messageStrings[421];
    table[876] = messageStrings[282];
    table[877] = messageStrings[75];
    table[880] = messageStrings[308];
    table[881] = messageStrings[319];
    table[882] = messageStrings[371];
    table[883] = new String[]{ messageStrings[223], messageStrings[305] };
    table[892] = messageStrings[426];
    table[893] = messageStrings[436];
    table[900] = messageStrings[497];
    table[901] = messageStrings[240];
    table[910] = messageStrings[249];
    table[911] = messageStrings[158];
    table[912] = messageStrings[90];
    table[913] = messageStrings[157];
    table[914] = messageStrings[32];
    table[915] = messageStrings[45];
    table[916] = messageStrings[38];
    table[917] = messageStrings[312];
    table[924] = messageStrings[325];
    table[925] = messageStrings[238];
    table[932] = messageStrings[377];
    table[933] = messageStrings[303];
    table[934] = messageStrings[165];
    table[935] = messageStrings[271];
    table[936] = messageStrings[8];
    table[937] = messageStrings[263];
    table[940] = messageStrings[353];
    table[941] = messageStrings[372];
    table[942] = messageStrings[493];
    table[943] = messageStrings[395];
    table[950] = messageStrings[369];
    table[951] = messageStrings[502];
    table[960] = messageStrings[49];
    table[961] = messageStrings[224];
    table[964] = messageStrings[159];
    table[965] = messageStrings[12];
    table[968] = messageStrings[473];
    table[969] = messageStrings[260];
    table[974] = messageStrings[504];
    table[975] = messageStrings[253];
    table[976] = messageStrings[492];
    table[977] = messageStrings[105];
    table[980] = messageStrings[506];
    table[981] = messageStrings[452];
    table[986] = messageStrings[519];
    table[987] = new String[]{ messageStrings[456], messageStrings[284] };
    table[988] = messageStrings[142];
    table[989] = messageStrings[261];
    table[1000] = messageStrings[548];
    table[1001] = messageStrings[397];
    table[1010] = messageStrings[56];
    table[1011] = new String[]{ messageStrings[430], messageStrings[351] };
    table[1012] = messageStrings[28];
    table[1013] = new String[]{ messageStrings[146], messageStrings[347] };
    table[1020] = messageStrings[357];
    table[1021] = messageStrings[126];
    table[1022] = messageStrings[389];
    table[1023] = messageStrings[510];
    table[1028] = messageStrings[79];
    table[1029] = messageStrings[552];
    table[1030] = messageStrings[15];
    table[1031] = messageStrings[171];
    table[1048] = messageStrings[116];
    table[1049] = messageStrings[199];
    table[1054] = messageStrings[292];
    table[1055] = messageStrings[461];
    table[1056] = messageStrings[178];
    table[1057] = messageStrings[523];
    table[1058] = messageStrings[61];
    table[1059] = messageStrings[98];
    table[1072] = messageStrings[542];
    table[1073] = messageStrings[100];
    table[1074] = messageStrings[288];
    table[1075] = messageStrings[427];
    table[1076] = messageStrings[423];
    table[1077] = messageStrings[251];
    table[1080] = messageStrings[299];
    table[1081] = messageStrings[227];
    table[1082] = messageStrings[527];
    table[1083] = messageStrings[128];
    table[1086] = messageStrings[280];
    table[1087] = messageStrings[93];
    table[1088] = messageStrings[293];
    table[1089] = messageStrings[144];
    table[1096] = messageStrings[326];
    table[1097] = messageStrings[486];
    table[1102] = messageStrings[139];
    table[1103] = messageStrings[59];
    table[1108] = messageStrings[336];
    table[1109] = messageStrings[150];
    table[1114] = messageStrings[173];
    table[1115] = messageStrings[212];
    table[1124] = messageStrings[53];
    table[1125] = messageStrings[166];
    table[1126] = messageStrings[230];
    table[1127] = messageStrings[327];
    table[1128] = messageStrings[117];
    table[1129] = messageStrings[112];
    table[1130] = messageStrings[113];
    table[1131] = messageStrings[80];
    table[1132] = messageStrings[145];
    table[1133] = messageStrings[114];
    table[1136] = messageStrings[119];
    table[1137] = messageStrings[491];
    table[1140] = messageStrings[363];
    table[1141] = messageStrings[48];
    table[1160] = messageStrings[219];
    table[1161] = messageStrings[109];
    table[1162] = messageStrings[134];
    table[1163] = messageStrings[322];
    table[1168] = messageStrings[445];
    table[1169] = messageStrings[304];
    table[1170] = messageStrings[207];
    table[1171] = messageStrings[536];
    table[1174] = messageStrings[164];
    table[1175] = messageStrings[410];
    table[1178] = messageStrings[380];
    table[1179] = messageStrings[175];
    table[1182] = messageStrings[449];
    table[1183] = messageStrings[161];
    table[1188] = messageStrings[183];
    table[1189] = messageStrings[533];
    table[1190] = messageStrings[512];
    table[1191] = messageStrings[382];
    table[1196] = messageStrings[386];
    table[1197] = messageStrings[258];
    table[1198] = messageStrings[172];
    table[1199] = messageStrings[513];
    table[1200] = messageStrings[398];
    table[1201] = messageStrings[488];
    table[1204] = messageStrings[85];
    table[1205] = messageStrings[245];
    table[1208] = messageStrings[91];
    table[1209] = messageStrings[17];
    table[1212] = messageStrings[26];
    table[1213] = messageStrings[457];
    table[1216] = messageStrings[274];
    table[1217] = messageStrings[118];
    table[1218] = messageStrings[254];
    table[1219] = messageStrings[498];
    table[1220] = messageStrings[184];
    table[1221] = messageStrings[226];
    table[1222] = messageStrings[179];
    table[1223] = messageStrings[19];
    table[1224] = messageStrings[60];
    table[1225] = messageStrings[64];
    table[1228] = messageStrings[169];
    table[1229] = messageStrings[22];
    table[1230] = messageStrings[332];
    table[1231] = messageStrings[443];
  }

  /**
   * Builds a new array on every call, so a caller can change its copy without affecting later
   * callers; it always holds seven strings.
   */
  public static final String[] get_msgid_plural_table() {
    return new String[] {
      messageStrings[275],
      messageStrings[334],
      messageStrings[466],
      messageStrings[1],
      messageStrings[4],
      messageStrings[123],
      messageStrings[181]
    };
  }

  // Open-addressing hash table of key/value pairs, probed with double hashing.
  public Object lookup(String key) {
    // Clearing the sign bit makes the modulo operations below non-negative; Math.abs would not do
    // this, because it leaves Integer.MIN_VALUE negative.
    int hash = key.hashCode() & 2147483647;
    // Shift binds looser than %, so this is (hash % 617) * 2: the pair number times two, always an
    // even key slot from 0 to 1232. For example, a hash of 1000 gives 1000 % 617 = 383 and index
    // 766.
    int index = hash % 617 << 1;
    Object found = table[index];

    // An empty home slot means the key is absent; returning null lets ResourceBundle.getObject try
    // the parent bundle.
    if (found == null) {
      return null;
    }
    if (key.equals(found)) {
      return table[index + 1];
    }
    // The step is (hash % 615 + 1) * 2, an even number from 2 to 1232, so probing lands only on
    // key slots. Because 617 is prime, a step of 1 to 615 pairs visits every pair before
    // repeating. For example, a hash of 1000 gives 385 + 1 = 386 and a step of 772, so the probe
    // goes from 766 to 1538 and wraps to 304.
    int step = hash % 615 + 1 << 1;
    do {
      index += step;
      // One subtraction is enough, because both index and step are below 1234.
      if (index >= 1234) {
        index -= 1234;
      }
      found = table[index];
      // Reaching an empty slot ends the probe chain, so the key is not in the table.
      if (found == null) {
        return null;
      }
    } while (!key.equals(found));
    return table[index + 1];
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object value = lookup(key);
    // A String[] value is reduced to its first element; a null result from lookup passes through,
    // which ResourceBundle turns into a parent lookup or a MissingResourceException.
    return value instanceof String[] ? ((String[]) value)[0] : value;
  }

  @Override
  public Enumeration getKeys() {
    // The idx field is always even and points either at the next key slot to return or at 1234
    // once all keys are used up.
    return new Enumeration() {
      private int idx;

      {
        String marker = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        // Skips empty key slots in steps of two. Slot 0 is filled by the static initializer, so
        // the condition fails at once and enumeration starts at slot 0.
        while (idx < 1234 && Messages_fr.table[idx] == null) {
          idx += 2;
          if (marker != null) {
            break;
          }
        }
      }

      @Override
      public boolean hasMoreElements() {
        return idx < 1234;
      }

      @Override
      public Object nextElement() {
        // The key is read before idx moves, so the current key is returned while idx advances to
        // the next filled key slot or to 1234.
        Object key = Messages_fr.table[idx];
        do {
          idx += 2;
        } while (idx < 1234 && Messages_fr.table[idx] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long count) {
    // Maps counts 0 and 1, and any negative count, to form 0, and counts of 2 and more to form 1;
    // for example, 1 gives 0 and 2 gives 1.
    return count > 1L ? 1 : 0;
  }

  public ResourceBundle getParent() {
    // Exposes the protected parent field inherited from ResourceBundle; it stays null unless a
    // parent is linked through setParent, for example by ResourceBundle.getBundle.
    return parent;
  }

  private static char[] toCharBuffer(String encoded) {
    // Works on a fresh array from the chunk, which decodeString then changes in place.
    char[] chars = encoded.toCharArray();
    if (chars.length < 2) {
      // A one-character chunk gets an extra XOR with 0x1f on its only character before the general
      // decoding, so it decodes differently from longer chunks.
      chars[0] ^= 0x1f;
    }
    return chars;
  }

  // XORs each character with the key and a repeating 7-value mask, then interns the result.
  private static String decodeString(int key, char[] chars) {
    // Each character is XORed with key ^ mask, where mask repeats through seven values by position
    // i % 7. For example, key 0x02 at position 0 uses mask 105, so that character is XORed with
    // 107; because XOR undoes itself, applying the same values again gives back the input.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 105;
          break;
        case 1:
          mask = 67;
          break;
        case 2:
          mask = 9;
          break;
        case 3:
          mask = 84;
          break;
        case 4:
          mask = 77;
          break;
        case 5:
          mask = 92;
          break;
        default:
          mask = 31;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    // Interning makes equal decoded strings share one pooled instance, so duplicate translations
    // across the 555 entries take no extra memory.
    return new String(chars).intern();
  }
}
