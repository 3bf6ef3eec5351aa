package com.obvabex.gattsdk.gatt.task.callback;

//执行各种任务，执行成功时候的回调接口

public interface TaskCallback {
    //回调发现服务成功
    void onDiscoverServices();

    //回调写入描述符成功
    void onWriteDescriptor();

    //回调请求Mtu成功
    void onRequestMtu();

    //回调读取特征值成功
    void onReadCharacteristic();
}
