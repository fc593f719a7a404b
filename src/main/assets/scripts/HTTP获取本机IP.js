// 局域网 IP 直接读取，公网 IP 通过 HTTP 请求获取
log('局域网 IP: ' + getLocalIP());
var r = httpGet('https://api.ipify.org');
if (r.ok) {
    log('公网 IP: ' + r.body);
    toast('公网 IP: ' + r.body);
} else {
    log('请求失败');
}
