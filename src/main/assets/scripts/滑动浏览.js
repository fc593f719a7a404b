// 自下而上滑动浏览，每次停留几秒
var size = getScreenSize();
var x = size.width / 2;
for (var i = 0; i < 10; i++) {
    swipe(x, size.height * 0.8, x, size.height * 0.3, 400);
    sleep(randomBetween(2000, 4000));
}
toast('浏览结束');
