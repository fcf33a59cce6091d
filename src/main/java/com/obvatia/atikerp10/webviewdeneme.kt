/*
 * Shows a fixed sample table inside a WebView and makes it interactive with jQuery, Bootstrap and
 * DataTables fetched from remote addresses. onCreate inflates the layout, prints a copy of the
 * page markup to standard output, then finds the WebView, turns on JavaScript and zoom, and hands
 * it one self-contained HTML string. That string carries the table rows, the DataTables setup that
 * pins the two left columns, and a scroll handler that fixes the header in place once the page
 * scrolls past the table. No state is kept outside the view, so each onCreate rebuilds the page
 * from the string.
 */
package com.obvatia.atikerp10

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Activity with no fields or other members; all of its work happens in onCreate, so a recreated
 * activity, for example after rotation, loads the same page again from scratch.
 */
class webviewdeneme : AppCompatActivity() {
    /**
     * Silences the lint warning for the javaScriptEnabled assignment below, which the page's
     * scripts depend on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Activity requires the superclass call before the view is set up; it also restores any
        // saved state.
        super.onCreate(savedInstanceState)
        // Must run before findViewById: the layout has to contain a WebView with id wvDataTables,
        // or the lookup finds nothing and the first settings access below fails.
        setContentView(R.layout.activity_webviewdeneme)


        // Prints the markup to standard output before anything is loaded. It matches the string
        // passed to loadDataWithBaseURL except that its resource and language addresses use http
        // where the loaded copy uses https. Inside these raw strings each ${"$"} expands to a
        // single dollar sign, so the embedded script sees ordinary jQuery $ calls. Editing one
        // copy does not update the other.
        println("""<head>
<script type="text/javascript" charset="utf8" src="http://cdn-host.example/mobilpanel/assets/mobiltable/jquery-3.5.1.min.js"></script>
<script type="text/javascript" charset="utf8" src="http://cdn-host.example/mobilpanel/assets/mobiltable/bootstrap-3.3.7-dist/js/bootstrap.min.js"></script>
<script type="text/javascript" charset="utf8" src="http://cdn-host.example/mobilpanel/assets/mobiltable/DataTables-1.10.23/media/js/jquery.dataTables.min.js"></script>
<script type="text/javascript" charset="utf8" src="http://cdn-host.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/js/dataTables.fixedHeader.min.js"></script>
<script type="text/javascript" charset="utf8" src="http://cdn-host.example/mobilpanel/assets/mobiltable/FixedColumns-3.3.2/js/dataTables.fixedColumns.min.js"></script>
<link rel="stylesheet" type="text/css" href="http://cdn-host.example/mobilpanel/assets/mobiltable/bootstrap-3.3.7-dist/css/bootstrap.min.css">
<link rel="stylesheet" type="text/css" href="http://cdn-host.example/mobilpanel/assets/mobiltable/DataTables-1.10.23/media/css/jquery.dataTables.css?v4">
<link rel="stylesheet" type="text/css" href="http://cdn-host.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/css/fixedHeader.dataTables.min.css">
<link rel="stylesheet" type="text/css" href="http://cdn-host.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/css/fixedColumns.bootstrap.min.css">
<style>th,
td {
  white-space: nowrap;
}
table.DTFC_Cloned thead,
thead {
  background-color: #FFF
}
</style>
</head>
<html>
<div class="row" style="margin-top: 30px;">
<div class="container">
<div class="row">
<div class="pad0 col-sm-12">
<table id="table_id" class="table table-sm table-bordered table-responsive" style="width:10%;">
<thead>
<tr>
<th>Başlık 1</th>
<th>Başlık 2</th>
<th>Başlık 1</th>
<th>Başlık 2</th>
<th>Başlık 1</th>
<th>Başlık 2</th>
</tr>
</thead>
<tbody>
<tr>
<td>Veri 1</td>
<td>Veri 2</td>
<td>Veri 1</td>
<td>Veri 2</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
</tbody>
</table>
</div>
</div>
</div>
</div>
</html>
 <script type="text/javascript">
var tbl = ${"$"}(document).ready( function () { 
${"$"}('#table_id').DataTable({
paging: false,
language: 
{
"url": "http://cdn.datatables.net/plug-ins/1.10.22/i18n/Turkish.json"
},
searching: true,
scrollX: true,
scrollCollapse: true,
fixedColumns: {leftColumns : 2}
 }); 
}); 
${"$"}(function() {
 var stickyHeaderTop = ${"$"}('#table_id').offset().top;
${"$"}(window).scroll(function() {
if (${"$"}(window).scrollTop() > stickyHeaderTop) {
  ${"$"}('.dataTables_scrollHead, .DTFC_LeftHeadWrapper').css('transform', 'translateY(0%)');
  ${"$"}('.DTFC_LeftHeadWrapper').css({position: 'fixed',top: '10px',zIndex: '1',left: 'auto'});
  ${"$"}('.dataTables_scrollHead').css({position: 'fixed',top: '10px', zIndex: '1' });
  ${"$"}('.DTFC_ScrollWrapper').css({height: ''});
}
 else {
  ${"$"}('.DTFC_LeftHeadWrapper, .DTFC_LeftHeadWrapper').css({position: 'relative',top: '0px'});
  ${"$"}('.dataTables_scrollHead').css({position: 'relative', top: '0px'});
  ${"$"}('.dataTables_scrollHead').css('transform', 'translateY(0%)');
}
});
});
</script> 
""")
        // The WebView that renders the HTML; its settings are changed before loading so they apply
        // to the first page.
        var webview= findViewById<WebView>(R.id.wvDataTables)
        // With a client set, links followed inside the page load in this WebView instead of being
        // handed to another app.
        webview.webViewClient = WebViewClient()
        // Everything beyond static HTML depends on this: the DataTable setup, pinned columns,
        // search box, Turkish labels and sticky header. Without it the six-column table still
        // shows, but as a plain bordered table with no scrolling wrapper.
        webview.settings.javaScriptEnabled=true
        // Lets the page be zoomed, which helps when six nowrap columns are wider than the screen.
        webview.settings.setSupportZoom(true)
        webview.loadDataWithBaseURL(null,"""<head>
<script type="text/javascript" charset="utf8" src="https://cdn-host.example/mobilpanel/assets/mobiltable/jquery-3.5.1.min.js"></script>
<script type="text/javascript" charset="utf8" src="https://cdn-host.example/mobilpanel/assets/mobiltable/bootstrap-3.3.7-dist/js/bootstrap.min.js"></script>
<script type="text/javascript" charset="utf8" src="https://cdn-host.example/mobilpanel/assets/mobiltable/DataTables-1.10.23/media/js/jquery.dataTables.min.js"></script>
<script type="text/javascript" charset="utf8" src="https://cdn-host.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/js/dataTables.fixedHeader.min.js"></script>
<script type="text/javascript" charset="utf8" src="https://cdn-host.example/mobilpanel/assets/mobiltable/FixedColumns-3.3.2/js/dataTables.fixedColumns.min.js"></script>
<link rel="stylesheet" type="text/css" href="https://cdn-host.example/mobilpanel/assets/mobiltable/bootstrap-3.3.7-dist/css/bootstrap.min.css">
<link rel="stylesheet" type="text/css" href="https://cdn-host.example/mobilpanel/assets/mobiltable/DataTables-1.10.23/media/css/jquery.dataTables.css?v4">
<link rel="stylesheet" type="text/css" href="https://cdn-host.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/css/fixedHeader.dataTables.min.css">
<link rel="stylesheet" type="text/css" href="https://cdn-host.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/css/fixedColumns.bootstrap.min.css">
<style>th,
td {
  white-space: nowrap;
}
table.DTFC_Cloned thead,
thead {
  background-color: #FFF
}
</style>
</head>
<html>
<div class="row" style="margin-top: 30px;">
<div class="container">
<div class="row">
<div class="pad0 col-sm-12">
<table id="table_id" class="table table-sm table-bordered table-responsive" style="width:10%;">
<thead>
<tr>
<th>Başlık 1</th>
<th>Başlık 2</th>
<th>Başlık 1</th>
<th>Başlık 2</th>
<th>Başlık 1</th>
<th>Başlık 2</th>
</tr>
</thead>
<tbody>
<tr>
<td>Veri 1</td>
<td>Veri 2</td>
<td>Veri 1</td>
<td>Veri 2</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
<tr>
<td>Veri 3</td>
<td>Veri 4</td>
<td>Kullanici 3</td>
<td>Veri 4</td>
<td>Veri 1</td>
<td>Veri 2</td>
</tr>
</tbody>
</table>
</div>
</div>
</div>
</div>
</html>
 <script type="text/javascript">
var tbl = ${"$"}(document).ready( function () { 
${"$"}('#table_id').DataTable({
paging: false,
language: 
{
"url": "https://cdn.datatables.net/plug-ins/1.10.22/i18n/Turkish.json"
},
searching: true,
scrollX: true,
scrollCollapse: true,
fixedColumns: {leftColumns : 2}
 }); 
}); 
${"$"}(function() {
 var stickyHeaderTop = ${"$"}('#table_id').offset().top;
${"$"}(window).scroll(function() {
if (${"$"}(window).scrollTop() > stickyHeaderTop) {
  ${"$"}('.dataTables_scrollHead, .DTFC_LeftHeadWrapper').css('transform', 'translateY(0%)');
  ${"$"}('.DTFC_LeftHeadWrapper').css({position: 'fixed',top: '10px',zIndex: '1',left: 'auto'});
  ${"$"}('.dataTables_scrollHead').css({position: 'fixed',top: '10px', zIndex: '1' });
  ${"$"}('.DTFC_ScrollWrapper').css({height: ''});
}
 else {
  ${"$"}('.DTFC_LeftHeadWrapper, .DTFC_LeftHeadWrapper').css({position: 'relative',top: '0px'});
  ${"$"}('.dataTables_scrollHead').css({position: 'relative', top: '0px'});
  ${"$"}('.dataTables_scrollHead').css('transform', 'translateY(0%)');
}
});
});
</script> 
""",
            "text/html", "utf-8",null)

    }
}
