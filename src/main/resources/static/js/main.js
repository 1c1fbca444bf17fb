// Posts a form with the value of its button in the field "opera".
function submitForm(id, opera, action) {
    var form = document.getElementById(id);
    var input = form.querySelector('input[name="opera"]');
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'opera';
        form.appendChild(input);
    }
    input.value = opera || 'submit';
    if (action)
        form.action = action;
    if (form.reportValidity && !form.reportValidity())
        return;
    form.submit();
}
