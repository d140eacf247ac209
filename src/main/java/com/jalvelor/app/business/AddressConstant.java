package com.jalvelor.app.business;

public class AddressConstant {
    public static final int modelCode = 0x00;//产品model   string
    public static final int deviceName = 0x03;//产品名字  string
    public static final int dsp1Rev = 0x10;//DSP 程序版本    Int8
    public static final int firmwareRev = 0x0b;//固件版本  int8
    public static final int usbID = 0x16;//USB ID

    public static final int serialNumberTop10 = 0x1E;// 1-10字符   Byte
    public static final int serialNumberTop11_20 = 0x28;// 11-20字符   Byte
    public static final int serialNumberTop21_32 = 0x32;// 21-32字符   Byte


    public static final int muteStatus = 0x2022;//Mute status  读Mute的状态
    public static final int gain_base = 0x2023;//基础增益
    public static final int gain_adv = 0x2024;//高级增益
    public static final int eqModel = 0x2025;//EQ模式
    public static final int comp_enable = 0x2026;//压缩功能开关
    public static final int comp_maxGain = 0x2028;//最大增益(dB)
    public static final int comp_attack = 0x2029;//启动时间（ms）
    public static final int comp_release = 0x202a;//释放时间（ms）
    public static final int comp_rate = 0x202b;//比例
    public static final int limit_enable = 0x202c;//峰值限制器开关
    public static final int limit_threshold = 0x202d;//限制器阈值
    public static final int limit_attack = 0x202e;//限制器启动时间
    public static final int limit_release = 0x202f;//释放时间
    public static final int headphoneVolume = 0x2030;// 耳机音量

    public static final int remix = 0x2031;// 单声道混音或重置
    public static final int tone = 0x2032;//口哨
    public static final int dis = 0x2033;// 失真
    public static final int level = 0x2034;// 水平

    public static final int userMode = 0x2035;//用户模式
    public static final int ledShowOnOff = 0x2036;//led显示开关
    public static final int ledShowMode = 0x2038;//led显示模式
    public static final int ledBright = 0x2037;// led亮度

    public static final int reset = 0x100a;//重置addr
    public static final int comp_threshold = 0x2027;//压缩阈值
}
