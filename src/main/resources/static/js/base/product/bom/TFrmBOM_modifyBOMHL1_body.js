// A line of a BOM's list: once the BOM is no draft (status not 0) it can no longer be edited.
function page_main(status) {
    if (status !== 0)
        document.querySelectorAll('form input, form select').forEach(function (input) {
            input.disabled = true;
        });
}

// The process of the line, typed in (code and name inputs given as "code,name").
function showBOMProcessDialogDialog(ids) {
    var fields = ids.split(',');
    var code = prompt('请输入制程代码：');
    if (code !== null) {
        document.getElementById(fields[0]).value = code;
        if (fields[1] && document.getElementById(fields[1]))
            document.getElementById(fields[1]).value = code;
    }
}
