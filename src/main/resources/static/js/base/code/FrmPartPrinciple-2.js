// Shows the box to add a line of the coding principle.
function appendCode() {
    document.getElementById('append').style.display = 'block';
}

// The spec picker: asks for the spec code and fills the ids given (code, name, length) from it.
function showSpecCodeDialog(ids) {
    var inputs = ids.split(',');
    var code = prompt('请输入规格类码', document.getElementById(inputs[0]).value);
    if (code === null)
        return;
    fetch('/services/SvrPartSpec.download', { method: 'POST', body: JSON.stringify({ head: { Code_: code.trim() } }) })
        .then(function (response) { return response.json(); })
        .then(function (json) {
            if (json.state !== 1)
                return alert(json.message);
            document.getElementById(inputs[0]).value = json.head.Code_;
            document.getElementById(inputs[1]).value = json.head.Name_;
            document.getElementById(inputs[2]).value = json.head.CodeLen_;
        });
}
