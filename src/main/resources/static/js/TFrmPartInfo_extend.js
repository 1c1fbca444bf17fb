// 新增商品料号: room for the scripts of the plugins of the page; the page itself calls none.
