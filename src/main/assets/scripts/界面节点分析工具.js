// 输出当前界面的应用、页面和全部控件节点，便于编写 text()/id()/desc() 查找
log('应用: ' + getCurrentPackage());
log('页面: ' + getCurrentActivity());
var nodes = dumpNodes();
log(nodes);
toast('节点信息已输出到日志');
