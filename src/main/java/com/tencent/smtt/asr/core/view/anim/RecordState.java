package com.tencent.smtt.asr.core.view.anim;

/**
 * StateUpdateTask acts only on WAITING and VOLUME_UPDATE. onDraw draws nothing for DEFAULT and
 * LOGO.
 */
public enum RecordState {
    DEFAULT, // 默认
    LOGO, // 默认logo界面
    WAKEUP, //唤醒监听状态
    WAITING, // 唤醒成功，等待指令输入
    LISTING, // 正在倾听指令
    LOADING, // 加载中
    ERROR, // 出错
    FINISH, // 结束识别
    VOLUME_UPDATE //音量更新
}
