// The model attribute pages: the default choice lists the choices typed in Option_ (joined by ",").
function page_main() {
    var option = document.getElementById('Option_');
    var select = document.getElementById('Default_');
    if (!option || !select || option.readOnly)
        return;
    option.addEventListener('input', function () {
        var current = select.value;
        select.innerHTML = '<option value="">请选择</option>';
        option.value.split(',').forEach(function (item) {
            if (item === '')
                return;
            var node = document.createElement('option');
            node.value = item;
            node.textContent = item;
            node.selected = item === current;
            select.appendChild(node);
        });
    });
}
