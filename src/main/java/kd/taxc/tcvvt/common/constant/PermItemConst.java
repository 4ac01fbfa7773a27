package kd.taxc.tcvvt.common.constant;

/**
 * @desc : 权限项注册配置
 */
public interface PermItemConst {
	
	/**
	 * 查看
	 */
	final String VIEW = "47150e89000000ac";
	
	/**
	 * 新增
	 */
	final String ADDNEW = "47156aff000000ac";
	
	/**
	 * 修改
	 */
	final String EDIT = "4715a0df000000ac";
	
	/**
	 * 删除
	 */
	final String DELETE = "4715e1f1000000ac";
	
	/**
	 * 禁用
	 */
	final String DISABLE = "47160c2b000000ac";
	
	/**
	 * 审核
	 */
	final String AUDIT = "47162f66000000ac";
	
	/**
	 * 反审核
	 */
	final String UNAUDIT = "47165e8e000000ac";
	
	/**
	 * 启用
	 */
	final String ENABLE = "4730fc5d000000ac";
	
	/**
	 * 保存到桌面
	 */
	final String DESKTOP = "4730fc9d000000ac";
	
	/**
	 * 打印
	 */
	final String PRINT = "4730fc9e000000ac";
	
	/**
	 * 提交
	 */
	final String SUBMIT = "804f6478000000ac";
	
	/**
	 * 处理
	 */
	final String DISPOSE = "80513207000000ac";
	
	/**
	 * 指派
	 */
	final String ASSIGN = "80513208000000ac";
	
	/**
	 * 反指派
	 */
	final String ANTIASSIGN = "80513209000000ac";
	
	/**
	 * 下载
	 */
	final String DOWNLOAD = "4730fc9f000007ae";
	
	/**
	 * 导入
	 */
	final String IMPORT = "4730fc9f000003ae";
	
	/**
	 * 导出
	 */
	final String EXPORT = "4730fc9f000004ae";
}
