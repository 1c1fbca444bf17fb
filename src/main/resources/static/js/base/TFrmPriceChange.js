// 历史单价查询: the year-month picker of 上市年月 asks for six digits, year then month (202403).
function showYMDialog(input) {
    var value = prompt('请输入上市年月（如 202403）', input.value);
    if (value === null)
        return;
    value = value.trim();
    if (value !== '' && !/^\d{6}$/.test(value)) {
        alert('上市年月须为6位数字，年在前月在后');
        return;
    }
    input.value = value;
}
