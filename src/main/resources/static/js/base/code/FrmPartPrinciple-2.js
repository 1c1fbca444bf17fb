// Shows the box to add a line of the coding principle.
function appendCode() {
    document.getElementById('append').style.display = 'block';
}

// The spec picker: fills the ids given (code, name, length) from the spec code asked for.
function showSpecCodeDialog(ids) {
    var inputs = ids.split(',').map(function (id) {
        return document.getElementById(id);
    });
    pickByCode('请输入规格类码', 'SvrPartSpec.download', inputs[0].value, function (head) {
        inputs[0].value = head.Code_;
        inputs[1].value = head.Name_;
        inputs[2].value = head.CodeLen_;
    });
}

// The spec of a grid line: its code in the input clicked, its name and length in the line's inputs of those fields.
function selectSpecCode(input, nameField, sizeField) {
    pickByCode('请输入规格类码', 'SvrPartSpec.download', input.value, function (head) {
        input.value = head.Code_;
        lineInput(input, nameField).value = head.Name_;
        lineInput(input, sizeField).value = head.CodeLen_;
        input.dispatchEvent(new Event('input', { bubbles: true }));
    });
}
