# users.auth.php
# <?php exit()?>
# Don't modify the lines above
#
# login:passwordhash:Real Name:email:groups (the password is "tamu")
tamu:$2y$10$KuNF989K0nnSPV12UsAv1eg667N7K.KLPwgF..xfMlq28mZdT2Hv.:Tamu Panduan:tamu@contoh.co.id:user
