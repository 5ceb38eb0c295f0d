// Helpers called by the admin pages' inline scripts.

function trim(s) {
  return String(s).replace(/^\s+|\s+$/g, '');
}

// true when one checkbox or radio button of obj (one element or a list) is checked
function isSelected(obj) {
  if (!obj) return false;
  if (obj.length === undefined) return obj.checked;
  for (var i = 0; i < obj.length; i++) {
    if (obj[i].checked) return true;
  }
  return false;
}

function isValidAccount(s) {
  return /^[A-Za-z0-9][A-Za-z0-9._+-]*$/.test(s);
}

function isValidDomain(s) {
  return /^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$/.test(s);
}

function isValidMailAddress(s) {
  var i = String(s).lastIndexOf('@');
  return i > 0 && isValidAccount(s.substring(0, i)) && isValidDomain(s.substring(i + 1));
}

// printable ASCII without spaces
function isValidPassword(s) {
  return /^[\x21-\x7e]+$/.test(s);
}

function isValidIPAddress(s) {
  var m = /^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$/.exec(s);
  if (!m) return false;
  for (var i = 1; i <= 4; i++) {
    if (parseInt(m[i], 10) > 255) return false;
  }
  return true;
}

// the yen sign that Japanese keyboards type for the file separator becomes a backslash
function fsreplace(s) {
  return String(s).replace(/\u00a5/g, '\\');
}

// checks or clears every box of obj as the box src is
function syncChecked(src, obj) {
  setChecked(obj, src.checked);
}

function setChecked(obj, checked) {
  if (!obj) return;
  if (obj.length === undefined) {
    obj.checked = checked;
    return;
  }
  for (var i = 0; i < obj.length; i++) {
    obj[i].checked = checked;
  }
}
