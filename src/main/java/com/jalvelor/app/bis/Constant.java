/*
 * Gathers public static final numeric IDs and codes used across the app. Many int IDs repeat one
 * low byte under high bytes 0x20, 0x28 and 0x30, and several are written in decimal rather than
 * hex. Many names share one value, so code that maps or switches on these values cannot tell those
 * names apart. Every byte constant fits within a signed byte.
 */
package com.jalvelor.app.bis;

public class Constant {

    public static final int modelCode = 0x0000;//型号
    public static final int serialNumber = 0x001E;
    /**
     * The low byte 0x7D appears under high bytes 0x20, 0x28 and 0x30, while Tx2Mute_3090 uses
     * 0x90.
     */
    public static final int Mute_207D = 0x207D;
    public static final int Mute_287D = 0x287D;
    public static final int Tx1Mute_307D = 0x307D;
    public static final int Tx2Mute_3090 = 0X3090;
    public static final int Gain_207E = 0x207E;
    public static final int Gain_287E = 0x287E;
    public static final int Gain_307E = 0x307E;
    public static final int Gain_2024 = 0x2024;
    /**
     * Dm40_0x207D and Dm40_0x207E equal Mute_207D and Gain_207E. Dm40_0x2022 equals
     * SceneMode_2022, Mute_2022 and muteStatus. A Java switch can list each value only once, so
     * only one of these names can appear as a case.
     */
    public static final int Dm40_0x207D= 0x207D;
    public static final int Dm40_0x207E = 0x207E;
    public static final int Dm40_0x2022 = 0x2022;//DM40 Load State

    public static final int Dm40_0x207F = 0x207F;//DM40 MonitorLevel[0-5] list
    /**
     * Tx1MicMute repeats 0x207D, and Tx2MicMute uses 0x2090, which has a different low byte.
     */
    public static final int Tx1MicMute = 0x207D; //T1: B7:27，
    public static final int Tx2MicMute = 0x2090; //T1: B8:27，
    public static final int Dm40_0x2081 = 0x2081;//DM40 MonitorMedia[0-2] list  增益&静音   /*   Info1   IDInfo  *//*  Info2   IDInfo  *//*  Byte 1  Byte 2  *//*  Byte 3  Byte 4  *//*  Byte 5  Byte 6  *//*  Byte 7  Byte 8  */
    public static final int Dm40_0x2084 = 0x2084;//TV开关：bit0显示开关，bit1灯组开关
    public static final int Dm40_0x2085 = 0x2085;//Denoise Switch(3 bytes)   /*    Info1        IDInfo    *//*  Byte1   Byte2   Byte3  *//*  Byte4        */
    public static final int Dm40_0x2087 = 0x2087;//DM40 耳机音量
    public static final int Dm40_0x2089 = 0x2089;//DM40 灯组开关  /*   Info1  IDInfo  *//*   Byte1  Byte2    */
    public static final int Dm40_0x208A = 0x208A;//DM40 ChannelMode1
    public static final int Dm40_0x208B = 0x208B;//DM40 ChannelMode2 T1:  ChannelMode B8:4B
    public static final int Dm40_0x208C = 0x208C;//DM40 MixUnit //TV灯组模式
    /**
     * The 0x28 IDs mirror 0x20 IDs with the same low byte: 0x2822 against 0x2022, 0x28AE against
     * Dm40_0x20AE, and 0x28B1, 0x28B2 and 0x28B3 against 0x20B1, 0x20B2 and 0x20B3.
     * MonitorSwitch_2880 holds 0x28B0, which pairs with Dm40_0x20B0.
     */
    public static final int SceneMode_2822 = 0x2822;//DM50 场景模式
    public static final int FactorySet_28AE = 0x28AE;
    public static final int MonitorStyle_28AF = 0x28AF;
    public static final int MonitorSwitch_2880 = 0x28B0;
    public static final int ParamSyncCompleted_28B3 = 0x28B3;
    public static final int SaveScene_28B1 = 0x28B1;
    public static final int SaveScene_28B2 = 0x28B2;
    public static final int Dm40_0x208D = 0x208D;
    /**
     * VocalEffect holds 0x2089, which Dm40_0x2089 and LightSwitch_2089 also hold.
     */
    public static final int VocalEffect = 0x2089;//DM40 变声效果  /*  Info1  IDInfo  *//*  Byte1  Byte2   *//*  Byte3  Byte4   *//*  Byte5  Byte6   Byte7 Byte8 */
    /**
     * DenoiseSwitch_2084 and DenoiseSwitch share 0x2084 with Dm40_0x2084. DenoiseLevel_2085 and
     * DenoiseLevel share 0x2085 with Dm40_0x2085.
     */
    public static final int DenoiseSwitch_2084 = 0x2084;
    public static final int DenoiseLevel_2085 = 0x2085;
    public static final int ReverbSwitch = 0x2082; //混响开关:2 bytes
    public static final int ReverbLevel  = 0x2083; //混响滑动条
    public static final int DenoiseSwitch = 0x2084; //通话降噪开关
    public static final int DenoiseLevel  = 0x2085;   //通话降噪滑动条
    /**
     * VocalChanger, BlueTooth, External and SideChain reuse 0x208A, 0x208D, 0x208E and 0x208C,
     * which the light IDs below also use.
     */
    public static final int VocalChanger = 0x208A; // 变声开关
    public static final int BlueTooth = 0x208D; // ON(0) or OFF(1)
    public static final int External = 0x208E; //
    public static final int SideChain = 0x208C; // ON(0) or OFF(1)
    //连接当前配置模式
    public static final int CurSceneMode = 0x2091; //当前配置模式
    public static final int SaveSceneMode1 = 0x2093; //保存配置模式1
    public static final int SaveSceneMode2 = 0x2094; //保存配置模式2
    /**
     * G24Connect equals Dm40_0x2087.
     */
    public static final int G24Connect = 0x2087;
    public static final int DenoiseLevel_2885 = 0x2885;
    public static final int DenoiseLevel_3085 = 0x3085;   //通话降噪滑动条
    public static final int ReverbSwitch_3082 = 0x3082;
    public static final int ReverbLevel_3083 = 0x3083;
    public static final int DenoiseSwitch_3084 = 0x3084;
    /**
     * The comp_ IDs run consecutively from 0x2026 to 0x202B, and each shares its value with
     * another name. comp_enable matches ReverbLevel_2026, comp_threshold matches
     * DenoiseSwitch_2027, comp_maxGain matches DenoiseLevel_2028, comp_attack matches
     * Identification_2029, comp_release matches AutoOff_202A, and comp_rate matches
     * Indicator_202B.
     */
    public static final int comp_enable = 0x2026; //压缩开关
    public static final int comp_threshold = 0x2027;//压缩阈值
    public static final int comp_maxGain = 0x2028; //压缩最大增益
    public static final int comp_attack = 0x2029; //压缩攻击
    public static final int comp_release = 0x202A;//压缩释放
    public static final int comp_rate = 0x202B; //压缩比
    public static final int SceneMode_2022 = 0x2022; //场景模式
    public static final int Indicator_202B = 0x202B; //指示灯
    public static final int AutoOff_202A = 0x202A; //自动关机
    /**
     * MicEQSwitch_202C and MicEQLevel_202D equal limit_enable and limit_threshold below.
     */
    public static final int MicEQSwitch_202C = 0x202C;
    public static final int MicEQLevel_202D = 0x202D;
    public static final int EQ1Enable = 0x2039;
    /**
     * The 8366 in the note is 0x20AE in decimal (8192 + 174).
     */
    public static final int Dm40_0x20AE = 0x20AE;//DM40  恢复出厂设置  8366
    public static final int Dm40_0x20AF = 0x20AF;//DM40  MeterEnable
    public static final int Dm40_0x20B0 = 0x20B0;//触发保存配置模式
    public static final int Dm40_0x20B4 = 0x20B4;//DM40  EQ预设模式值
    public static final int Dm40_0x20B7 = 0x20B7;//DM40 耳机音量
    public static final int Dm40_0x20B8 = 0x20B8;
    public static final int Indicator_3086 = 0x3086;
    public static final int MonitorStyle_3088 = 0x3088;
    public static final int SceneMode_3091 = 0x3091; //T1-plus场景模式
    public static final int ParamSyncCompleted_3092 = 0x3092;
    public static final int DenoiseSwitch_2027  = 0x2027; //降噪开关
    /**
     * ChannelMode is a byte with value 10, unlike the int IDs around it.
     */
    public static final byte ChannelMode = 10; //通道模式
    public static final int Identification_2029 = 0x2029; //标识
    public static final int Mute_2022=0x2022;  //静音、loop、订阅
    public static final int Mute_2023=0x2023;  // 静音状态
    public static final int ParamSyncCompleted_20B3 = 0x20B3;//恢复出厂设置、参数同步完成
    public static final int SaveScene_20B1 = 0x20B1; //保存场景1
    public static final int SaveScene_20B2 = 0x20B2; //保存场景2
    public static final int SaveScene_3093 = 0x3093; //保存场景1
    public static final int SaveScene_3094 = 0x3094; //保存场景2

    /**
     * The light IDs 0x2089 to 0x208F and their 0x2889 to 0x288F twins keep the same low bytes.
     * Light_288F repeats LightCustom_288F.
     */
    public static final int LightSwitch_2089 = 0x2089;
    public static final int LightBright_208A = 0x208A;
    public static final int LightMode_208B = 0x208B;
    public static final int LightFixed_208C = 0x208C;
    public static final int LightBreathe_208D = 0x208D;
    public static final int LightCustomCount_208E = 0x208E;
    public static final int LightCustom_208F = 0x208F;
    public static final int LightSwitch_2889 = 0x2889;
    public static final int LightBright_288A = 0x288A;
    public static final int LightMode_288B = 0x288B;
    public static final int LightFixed_288C = 0x288C;
    public static final int LightBreathe_288D = 0x288D;
    public static final int LightCustomCount_288E = 0x288E;
    public static final int LightCustom_288F = 0x288F;
    public static final int Light_288F = 0x288F;

    /**
     * MicGain equals Gain_207E and Dm40_0x207E. HPVolume equals Dm40_0x207F and the decimal
     * Monitor_207F (8319).
     */
    public static final int MicGain = 0x207E;
    public static final int HPVolume = 0x207F;

    /**
     * ID_001E equals serialNumber.
     */
    public static final int ID_001E = 0x001E;
    public static final int ID_002E = 0x002E;

    /**
     * 4106 is 0x100A, and SigmaBus_Reset and reset are two names for it.
     */
    public static final int SigmaBus_Reset = 4106;
    public static final int reset = 4106;


    //region********************DM50 ******************************

    public static final int  TxPower = 8335; //设备低电量提醒：1：打开：后续有修改改变的提醒，0：关闭低电量提醒
    /**
     * TxPower above is 8335, which is 0x208F, the same value as Light_208F and LightCustom_208F.
     * RxPower's 8338 is 0x2092.
     */
    public static final int  RxPower = 8338; //设备低电量提醒：1：打开：后续有修改改变的提醒，0：关闭低电量提醒

    /**
     * These are decimal forms of 0x2036 (8246), 0x2035 (8245), 0x2037 (8247) and 0x2038 (8248).
     */
    public static final int  ledShowOnOff = 8246; //灯开关
    public static final int  userMode = 8245; //用户模式
    public static final int  ledBright = 8247; //亮度
    public static final int  ledShowMode = 8248; //灯模式

    //extern
    public final static int firmwareRev = 11;//固件版本号
    /**
     * firmwareRev, deviceName, usbID and dsp1Rev are small values outside the 0x2xxx range.
     * firmwareRev's 11 equals Rx_version_000B.
     */
    public final static int deviceName = 3;//固件设备名称
    public final static int usbID = 22;//usb版本号
    public final static int dsp1Rev = 16;//dsp1 版本号（原Tx1 MCU版本号）
    //Tx
    public final static int muteStatus = 0x2022;//静音状态
    /**
     * gain_base shares 0x2023 with Mute_2023, gain_adv shares 0x2024 with Gain_2024, and eqModel
     * shares 0x2025 with ReverbSwitch_2025 (8229).
     */
    public final static int gain_base = 0x2023;//基础增益
    public final static int gain_adv = 0x2024;//音频增益
    public final static int eqModel = 0x2025;//预设eq
    //RX
    public final static int headphoneVolume = 0x2030;//耳机音量
    /**
     * headphoneVolume through level take 0x2030 to 0x2034 in order, and the limit_ IDs take 0x202C
     * to 0x202F.
     */
    public final static int remix = 0x2031;//声道设置 0：中 1：左 2：右 3：双声道
    public final static int tone = 0x2032;//音乐/人声
    public final static int dis = 0x2033;//麦克风开关（0：on  1：off）
    public final static int level = 0x2034;//音调
    public final static int limit_enable = 0x202C;//限制开关（0：on 1：off）
    public final static int limit_threshold = 0x202D;//限制阈值
    public final static int limit_attack = 0x202E;//限制攻击  触发时间
    public final static int limit_release = 0x202F;//限制释放  撤销时间

    /**
     * Tx升级包状态
     **/
    public static final byte EVT_Update = 0x02;
    /**
     * Tx升级完成
     **/
    public static final byte EVT_UpdateFinished = 0x01;


    //Index4
    //TX 设置项
    public static final int Light_208F = 8335;

    //Index5
    //Rx 设置项
    public static final int Monitor_207F = 8319;//耳返
    /**
     * Monitor_207F above is 8319, which is 0x207F. MicLevel's 8320 is the next ID, 0x2080.
     */
    public static final int MicLevel = 8320;//Mic Level
    //RX 设置项

    public static final int ReverbSwitch_2025 = 8229; //混响开关
    /**
     * ReverbSwitch_2025 and ReverbLevel_2026 are 0x2025 and 0x2026 written in decimal (8192 + 37
     * and 8192 + 38).
     */
    public static final int ReverbLevel_2026 = 8230; //混响滑动条

    /**
     * 10367 is 0x287F and 12415 is 0x307F, the 0x28 and 0x30 forms of Monitor_207F.
     */
    public static final int Monitor_287F = 10367;//耳返(变声音效) B7:7F
    public static final int Monitor_307F = 12415;//耳返B7:7F

    /**
     * 74 is 0x4A. The two version IDs below are written in hex.
     */
    public static final int External_004A = 74;//PackageIDInfo=4A
    public static final int Tx1_version_000C=0x0C;
    public static final int Tx2_version_000D=0x0D;


    /**
     * These are small decimal IDs: 11 = 0x0B, 67 = 0x43, 66 = 0x42 and 70 = 0x46, with 65, 68, 71
     * and 72 between them.
     */
    public static final int Rx_version_000B=11;
    public static final int RxPower_0043=67;
    public static final int DevicesConnect=65;
    public static final int TxPower_0042= 66;
    public static final int DevicesLevel=68;

    public static final int Chanel_0046= 70;
    public static final int SaveConnectState=71;
    public static final int DevicesSelect=72;
    /**
     * 0xC4 is 196, above the signed byte maximum of 127, so it could not be declared a byte
     * without a cast, unlike UserReportID and OTAReportID.
     */
    public static final int SigmaBusReportID = 0xC4;

    /**
     * 8367 is 0x20AF, equal to Dm40_0x20AF.
     */
    public static final int MonitorStyle_20AF = 8367;        //DM40 音色音效 f960=8367

    /**
     * 8232 is 0x2028, equal to comp_maxGain.
     */
    public static final int DenoiseLevel_2028 = 8232; //通话降噪滑动条

    /**
     * 8377 is 0x20B9.
     */
    public static final int Dm40_0x20B9 = 8377;//DM40 状态更新，告知APK逻辑状态更新 f969

    /**
     * 10372 is 0x2884, the 0x28 counterpart of DenoiseSwitch_2084.
     */
    public static final int DenoiseSwitch_2884 = 10372;   //通话降噪开关

    /**
     * These byte codes (3 and 4) differ from Tx1_version_000C and Tx2_version_000D (12 and 13).
     */
    public static final byte Tx1_version = 3;
    public static final byte Tx2_version = 4;

    public static final byte Tx_gain=18;
    public static final byte Tx_state=23;

    public static final byte Tx_external=24;
    public static final byte Tx_eq=47;
    public static final byte noise_switch=46;
    public static final byte Tx_level = 21;
    public static final byte Tx_noise=12;

    public static final byte Tx1_power=6;
    public static final byte Tx2_power=7;
    public static final byte TxInf=48;

    public static final byte Rx_power =5;//Rx Battery
    public static final  byte DataDownWarning=112;//警告
    public static final byte Tx1_mute=19;//mic1 Mute
    public static final byte Tx2_mute=20;//mic2 mute

    /**
     * UserReportID is 0x56. OTAReportID and OTA_update below both hold 0x55.
     */
    public static final byte UserReportID=0x56;

    public static final byte reboot=0x52;

    /**
     * Tx1_update (1) and Tx2_update (2) equal EVT_UpdateFinished and EVT_Update. Rx_version and
     * Factory_settings reuse 2 and 1, so a byte comparison cannot tell these apart.
     */
    public static final byte  Tx1_update=1;//mic1
    public static final byte  Tx2_update=2;//mic2

    public static final byte  Rx_version=2;//Rx
    public static final byte  OTAReportID=0x55;//OTA
    public static final byte  OTA_update=0x55;

    /**
     * T1Plus_Scene below is 12433, which is 0x3091 and equals SceneMode_3091.
     */
    public static final byte  Factory_settings=1;
    public static final byte  Init=50;
    public static final byte  VoiceChanger=51;

    /***********************T1 plus*********************************/
    public static final int T1Plus_Scene = 12433;  //3091

}
