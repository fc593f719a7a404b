// 打开应用，找到「签到」按钮并点击
launchApp('com.example.app');
sleep(3000);
var btn = text('签到').findOne(5000);
if (btn) {
    btn.click();
    toast('签到成功');
} else {
    toast('没有找到签到按钮');
}
