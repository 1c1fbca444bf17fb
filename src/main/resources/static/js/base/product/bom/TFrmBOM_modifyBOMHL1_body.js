// A line of a BOM's list: once the BOM is no draft (status not 0) it can no longer be edited.
function page_main(status) {
    if (status !== 0)
        document.querySelectorAll('form input, form select').forEach(function (input) {
            input.disabled = true;
        });
}

// The batch pages of material lines: shows the box of the values to give the ticked lines or BOMs.
function BOMPartList() {
    document.getElementById('BOMPartList').style.display = 'block';
}

// The batch page of BOMs: shows the box of the process to add to the ticked BOMs.
function BOMProcList() {
    document.getElementById('BOMProcList').style.display = 'block';
}

// Posts the ticked rows (form2) with the values of the box: added to each BOM (append) or given
// to each line.
function BOMSubmit(append) {
    var form = document.getElementById('form2');
    var names = { partCode: 'newPartCode', procCode: 'newProcCode', assNum: 'newAssNum', baseNum: 'newBaseNum',
        loseRate: 'newLoseRate', fixedLoss: 'newFixedLoss', axleNum: 'newAxleNum', remark: 'newRemark' };
    copyToForm(form, names);
    if (append)
        form.action = 'TFrmBOM.batchAppend';
    form.submit();
}

// Posts the ticked BOMs (form2) with the process of the box.
function BOMProcSubmit() {
    var form = document.getElementById('form2');
    copyToForm(form, { procCode: 'newProcCode1', procUP: 'newProcUP', makeUP: 'newMakeUP', remark: 'newRemark1' });
    form.action = 'TFrmBOM.batchAppendProc';
    form.submit();
}

function copyToForm(form, names) {
    Object.keys(names).forEach(function (field) {
        var input = document.getElementById(names[field]);
        if (form.elements[field] && input)
            form.elements[field].value = input.value;
    });
}
