// Shows the box to add a lot of blank QR codes.
function appendBody() {
    document.getElementById('appendBody').style.display = 'block';
}

// Posts the quantity and remark of the box to appendBody.
function submitBody() {
    location.href = 'FrmBlankQRcode.appendBody?totalNum=' + encodeURIComponent(document.getElementById('total_num_').value)
        + '&remark=' + encodeURIComponent(document.getElementById('remark_').value);
}
