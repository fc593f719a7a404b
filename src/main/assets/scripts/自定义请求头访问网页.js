// 带自定义请求头访问网页
var r = httpReq({
    url: 'https://httpbin.org/headers',
    method: 'GET',
    headers: {
        'User-Agent': 'BrateDex',
        'X-Custom-Header': 'hello'
    }
});
if (r.ok) {
    log(r.body);
    toast('请求成功');
} else {
    log('请求失败');
}
