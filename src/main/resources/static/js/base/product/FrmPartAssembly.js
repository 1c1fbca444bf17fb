// Copies the assembly shown to a new one, named after the part asked for.
function copyAssembly(copyCode) {
    var partCode = prompt('请输入新料品组件的商品编号', '');
    if (partCode === null || partCode.trim() === '')
        return;
    location.href = 'FrmPartAssembly.copyAssembly?copyCode=' + encodeURIComponent(copyCode)
        + '&partCode=' + encodeURIComponent(partCode.trim());
}
